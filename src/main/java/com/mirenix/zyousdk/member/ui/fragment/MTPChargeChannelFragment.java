/*
 * Runs a charge screen inside the user-center activity: it lists payment channels, shows the
 * amount owed after an optional coupon balance, and starts a payment. onFragmentCreate resets the
 * shared static order state and registers the fragment as the Google Play purchase listener.
 * onFragmentCreateView then builds the views, reads the order from the arguments (a coin top-up
 * when source is 0, an item order otherwise) and loads the channel list and the Play price.
 * Tapping a channel row leads to pay, which starts either a Play purchase, whose outcome returns
 * through the OnPurchaseCallBack methods, or a signed recharge request, whose reply picks the
 * follow-up, such as Alipay. When the coupon covers the whole amount, the channels are hidden and
 * the pay button sends a signed internal charge instead.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.utils.alipay.AliPay;
import com.mirenix.utils.alipay.PayResult;
import com.mirenix.utils.alipay.PayResultCallBack;
import com.mirenix.utils.googlePay.NativeBillingClientManager;
import com.mirenix.utils.googlePay.OnPurchaseCallBack;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTPChargeChannelFragment extends BaseFragment implements OnPurchaseCallBack {
    /**
     * Charset used both to URL-encode the signed item string in payByCoupon and to turn the
     * Base64-decoded Alipay order bytes back into text.
     */
    private static final String encode = "utf-8";
    private MTPLog log = MTPLog.getInstance();
    /**
     * Channel id of the Google Play row; pay routes this id to onGooglePay, and the switch on the
     * recharge reply treats the same value as an immediate success.
     */
    private final int googleCId = 9;
    /**
     * Loading dialog borrowed from the activity in initData; it is shown around network calls and
     * Play purchases and hidden by their callbacks.
     */
    private Dialog loadingDialog;
    /**
     * These fields are static, so they outlive one fragment instance and are shared by all of
     * them. onFragmentCreate resets only some of them. price, finalAmount and the item fields keep
     * their last values until initData sets them again; a coin order clears the item's id and name.
     */
    private static int id;
    private static double amount; // 数量
    private static int price; // 游戏币价格
    private static int coupon; // 券数量
    private static double finalAmount; // 优惠券后实际需要付款数量
    /**
     * Local IP address, filled in by a background thread started in onFragmentCreate; requests
     * built before that thread finishes carry the value reset there.
     */
    private static String ip;
    /**
     * URL-encoded copy of extra, written by payByCoupon only when it signs a non-internal request;
     * recharge swaps it in for the raw text inside the signed URL.
     */
    private static String encodeExtra;
    /**
     * Signed item-order string built by payByCoupon; recharge sends it as extend_p, and the pay
     * button appends it to the internal charge URL.
     */
    private static String extra;
    /**
     * Currency label read from resources and appended to each amount shown; for example, an amount
     * of 100 is displayed as 10.0 followed by this label.
     */
    private static String unit;
    /**
     * tvTotal shows the coin amount for a top-up, or for an item the Play store price once
     * getGoodsPrice returns.
     */
    private TextView tvTotal;
    private TextView tvCoupon;
    private TextView tvPay;
    private TextView tvProductName;
    /**
     * Holds the channel rows and their separators; setChannelListEnabled walks every child of it.
     */
    private LinearLayout channelListLayout;
    private CheckBox cbCoupon;
    /**
     * channelsBlock and btnPay are toggled against each other by switchPay, so only one way to pay
     * is visible at a time.
     */
    private LinearLayout channelsBlock;
    private LinearLayout couponBlock;
    private Button btnPay;
    /**
     * Created on the thread that runs onFragmentCreate; it posts the delayed Play purchase start
     * and the re-enabling of the channel rows.
     */
    private Handler handler;

    private static boolean payItem; // 是否为道具订单支付 (source != 0)

    /**
     * Item-order details copied from the arguments in initData and passed unchanged into
     * payByCoupon.
     */
    private static String serverName;
    private static String productId;
    private static String productName;
    private static String tradeNo;
    private static String para;
    private static String notifyUrl;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public MTPChargeChannelFragment() {
    }

    /**
     * Builds the view in a fixed order: initView must run first, because initData and initEvent
     * use the widgets it looks up. On any exception it shows the error and steps back, finishing
     * the activity if going back also fails, and returns null.
     */
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            log.d("onCreateView");
            View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_charge_channel"), container, false);
            this.initView(view);
            this.initData();
            this.initEvent();
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                // Without root there is no activity to report to, so the failure is rethrown as a
                // bare RuntimeException.
                throw new RuntimeException();
            }
            try {
                HandleException.showWrong(root, e.toString());
                ((MTPUsercenterRootAty) root).goBack();
            } catch (Exception e1) {
                try {
                    ((MTPUsercenterRootAty) root).finish();
                } catch (Exception ignored) {
                }
            }

            return null;
        }
    }

    /**
     * Stretches the inflated view to fill its RelativeLayout parent, puts the activity-built title
     * into the title container and looks up the widgets the other methods use.
     */
    private void initView(View view) {
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // 设置标题
        RelativeLayout containerTitle = view.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // root must be the user-center activity here; the cast throws otherwise, and
        // onFragmentCreateView catches that.
        containerTitle.addView(((MTPUsercenterRootAty) root).setBoxTitle("user_center_content_title_charge_center", view.getContext()));

        tvTotal = view.findViewById(ResUtil.getId("tv_user_charge_total"));
        tvCoupon = view.findViewById(ResUtil.getId("tv_coupon"));
        tvPay = view.findViewById(ResUtil.getId("tv_pay_money"));
        tvProductName = view.findViewById(ResUtil.getId("tv_product_name"));
        channelListLayout = view.findViewById(ResUtil.getId("ll_channel_list"));
        cbCoupon = view.findViewById(ResUtil.getId("cb_coupon"));
        channelsBlock = view.findViewById(ResUtil.getId("ll_charge_channel_area"));
        couponBlock = view.findViewById(ResUtil.getId("ll_coupon_pay"));
        btnPay = view.findViewById(ResUtil.getId("but_pay"));

        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);
    }

    /**
     * Runs before the view is built: it sets root and the handler, resets the per-order static
     * fields and registers this fragment with MtCore, so Play purchase results reach the
     * OnPurchaseCallBack methods below.
     */
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            root = (MTPUsercenterRootAty) getActivity();
            handler = new Handler();
            unit = root.getString(ResUtil.getString("mtp_defines_charge_unit"));

            id = 0;
            amount = 0;
            coupon = 0;
            ip = "";
            encodeExtra = "";
            extra = "";
            // payItem must be false again here; otherwise a coin order opened after an item order
            // would still rebuild item extras in recharge and on the pay button.
            payItem = false;

            MtCore.instance().setPurchaseListener(this);
            // Existing in-app purchases are queried only when the billing service already reports
            // a connection.
            if (NativeBillingClientManager.getServiceConnected()) {
                NativeBillingClientManager.queryPurchases(BillingClient.SkuType.INAPP);
            }

            // The address lookup runs on its own thread so onFragmentCreate does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ip = Utils.getLocalIpAddress();

                    log.i("ip::" + ip);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    @Override
    protected void onFragmentResume() {
    }

    /**
     * Dismisses the loading dialog so it does not stay on screen after the fragment leaves the
     * foreground.
     */
    @Override
    protected void onFragmentPause() {
        log.d("onPause");
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel rows use their channel id as their view id (see createNewItem), so the clicked
     * view's id is the channel chosen.
     */
    @Override
    protected void onFragmentClick(View view) {
        pay(view.getId());
    }

    /**
     * Adds the channel rows, reads the order from the arguments and starts the Play price lookup;
     * getChannelList shows loadingDialog, so the dialog is fetched first.
     */
    @Override
    protected void initData() {
        try {
            // The dialog is taken from the activity only once.
            if (loadingDialog == null) {
                loadingDialog = ((MTPUsercenterRootAty) root).getLoadingDialog();
            }
        } catch (Exception e) {
            log.e(e);
        }

        // The Google Play entry is always added first, with id googleCId. Its view id is what
        // onFragmentClick later passes to pay. The server's channels follow below it.
        channelListLayout.addView(createNewItem(googleCId, "GooglePlay", ""));
        // The server request is asynchronous; its rows are appended below the Play row when the
        // reply arrives.
        getChannelList();

        Bundle bundle = this.getArguments();
        // Without arguments, the order fields keep the values reset in onFragmentCreate or left
        // from an earlier order.
        if (null != bundle) {
            id = bundle.getInt("id");
            amount = bundle.getDouble("amount");
            coupon = bundle.getInt("coupon");
            int source = bundle.getInt("source");
            // Source 0 is a coin top-up priced by amount; for example, amount 100 gives a total
            // and payable of 10.0 plus unit and a product name of 100 followed by the coin and
            // coupon unit labels.
            if (source == 0) {
                tvTotal.setText((amount / 10) + unit);
                couponBlock.setVisibility(View.GONE);
                finalAmount = amount;
                // No item of an earlier item order is left to price, buy or name.
                productId = null;
                productName = null;

                tvPay.setText((amount / 10) + unit);
                tvProductName.setText(((int) amount) + getString(ResUtil.getString("mtp_defines_charge_game_coin_unit")) + getString(ResUtil.getString("mtp_defines_charge_game_coupon_unit")));
            } else {
                // For items, amount is set to the price, so fixForPayPrice and the
                // unchecked-coupon path compare the coupon against the item price.
                payItem = true;
                couponBlock.setVisibility(View.GONE);
                serverName = bundle.getString("serverName");
                productId = bundle.getString("productId");
                productName = bundle.getString("productName");
                tradeNo = bundle.getString("tradeNo");
                para = bundle.getString("para");
                notifyUrl = bundle.getString("notifyUrl");

                price = bundle.getInt("price");
                amount = price;

                // This is a placeholder until getGoodsPrice fills in the Play store price string.
                tvTotal.setText("...");
                tvProductName.setText(productName);

                // A coupon of -1 skips the coupon display; otherwise, for example, price 60 and
                // coupon 100 show 10.0 as the coupon, clamp the payable to 0 and switch to the pay
                // button.
                if (coupon != -1) {
                    tvCoupon.setText((coupon / 10.0) + unit);
                    tvPay.setText(fixForPayPrice(coupon));
                }
            }
        }

        // Runs for both kinds of order; only a returned product whose id equals productId changes
        // tvTotal.
        getGoodsPrice();
    }

    /**
     * Wires the coupon checkbox and the pay button; the button is visible only after
     * switchPay(true) has hidden the channels.
     */
    @Override
    protected void initEvent() {
        this.cbCoupon.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking recomputes finalAmount and the visible pay control from coupon;
                // unchecking always restores full payment through the channels.
                if (isChecked) {
                    tvPay.setText(fixForPayPrice(coupon));
                } else {
                    switchPay(false);
                    finalAmount = amount;
                    tvPay.setText((amount / 10) + unit);
                }
            }
        });

        btnPay.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                // Item orders rebuild extra as an internal signed string, with no prefix and no
                // encoding; coin orders send whatever extra already holds.
                if (payItem) {
                    // 内部参数 googleTradeId
                    extra = payByCoupon(serverName, productId, productName, price, tradeNo, notifyUrl, para, "", true);
                }

                String url = HttpContants.getBillingUrl(HttpContants.CHARGE_INTERNAL);
                log.d("onClick::recharge->url: " + url);
                // Unlike in recharge, this URL is not passed through SignMaker.getSignUrl; the
                // only signature sent is the one inside extra.
                final String sendUrl = url + "?" + extra;
                log.i("network::send " + sendUrl);

                HttpUtil.get(sendUrl, new HttpResponseHandler() {

                    @Override
                    public void onResponse(String responseUrl, int status, String response) throws JSONException {
                        log.i("network::response,url: " + responseUrl + ",httpCode:" + status + ",response:" + response);
                        // Any non-zero code counts as a failure and reports -1 through payFailure;
                        // a non-200 status only shows the network dialog.
                        if (status == 200) {
                            JSONObject resJson = new JSONObject(response);
                            if (resJson.getInt("code") == 0) {
                                paySuccess();
                            } else {
                                payFailure();
                            }

                        } else {
                            log.d("network::connect failure.");
                            ((MTPUsercenterRootAty) root).showMTDialog("", MTPChargeChannelFragment.this.getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                        }


                    }
                });
            }
        });
    }

    /**
     * Subtracts the coupon from amount, clamps the result at 0, stores it in finalAmount and picks
     * the pay control. For example, amount 100 and coupon 30 give 70, so the channels stay visible
     * and the label reads 7.0 plus unit; coupon 120 gives 0, so the channels hide and the pay
     * button shows.
     */
    private String fixForPayPrice(int coupon) {
        double payable = amount - coupon;
        if (payable <= 0) {
            payable = 0;
            switchPay(true);
        } else {
            switchPay(false);
        }

        finalAmount = payable;
        return (payable / 10) + unit;
    }

    /**
     * Only the Play row goes to onGooglePay; any other channel id starts a server recharge with no
     * Play trade id.
     */
    private void pay(int id) {
        if (id == googleCId) {
            onGooglePay(tradeNo);
        } else {
            this.recharge(id, "");
        }
    }

    /**
     * Creates a server order for channel cId and acts on the reply. The channel rows are disabled
     * while the request runs, so repeated taps do nothing, and they are enabled again once the
     * reply has been handled.
     */
    private void recharge(int cId, String googleTradeId) {
        String url = HttpContants.getBillingUrl(HttpContants.CHARGE_RECHARGE);
        // Without a product name, the order is named after the coin count; for example,
        // finalAmount 70 gives 70 followed by the coin and coupon unit labels.
        String payName = TextUtils.isEmpty(productName) ? ((int) (finalAmount)) + getString(ResUtil.getString("mtp_defines_charge_game_coin_unit")) + getString(ResUtil.getString("mtp_defines_charge_game_coupon_unit")) : productName;

        if (payItem) {
            // 内部参数 googleTradeId
            extra = payByCoupon(serverName, productId, productName, price, tradeNo, notifyUrl, para, googleTradeId, false);
        }

        log.d("onClick::recharge->url: " + url);
        this.loadingDialog.show();
        setChannelListEnabled(false);

        // pid is the static field id read from the arguments, not the cId parameter; amount and
        // ramount both carry finalAmount divided by 10.
        JSONObject params = new JSONObject();
        try {
            params.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            params.put("method", "get");
            params.put("rid", ((MTPUsercenterRootAty) root).getUserInfo().getRid());
            params.put("cid", cId);
            params.put("tid", 1);
            params.put("pid", id);
            params.put("pname", payName);
            params.put("eid", 1);
            params.put("amount", (finalAmount / 10));
            params.put("ramount", (finalAmount / 10));
            params.put("ip", ip);
            params.put("fromsite", ((MTPUsercenterRootAty) root).getAppId());
            params.put("extend_p", extra);
            params.put("buyaccount", "1");
        } catch (JSONException e) {
            log.e(e);
        }

        String sendUrl = SignMaker.getSignUrl(params, url, 2);
        // The signed URL contains extra as raw text; replacing it puts the URL-encoded form from
        // payByCoupon into the query string.
        final String encodedUrl = sendUrl.replace(extra, encodeExtra);
        log.i("network::send " + encodedUrl);
        log.i("preparePaySendUrl:" + params.toString());


        HttpUtil.get(encodedUrl, new HttpResponseHandler() {

            @Override
            public void onResponse(String responseUrl, int status, String response) throws JSONException {
                log.i("network::response,url: " + responseUrl + ",httpCode:" + status + ",response:" + response);
                if (status == 200) {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.getInt("code") == 0) {
                        loadingDialog.hide();
                        JSONObject data = resJson.getJSONObject("data");
                        int channelId = data.getInt("cid");
                        // This local shadows the static tradeNo; it is the server's payment trade
                        // number, handed to the channel's follow-up.
                        String tradeNo = data.getString("pay_trade_no");

                        // The reply's cid chooses the follow-up: 1 starts Alipay with the trade
                        // number, 4 goes to upPayCallback and 9 counts as an immediate success,
                        // while 3, 5, 7 and any other value do nothing more.
                        switch (channelId) {
                            case 1:
                                aliPayCallback(tradeNo);
                                break;
                            case 3:
                                break;
                            case 4:
                                upPayCallback(tradeNo);
                                break;
                            case 5:
                                break;
                            case 7:
                                break;
                            case 9:
                                paySuccess();
                                break;
                        }

                        // After a successful reply, the rows are enabled again one second later
                        // rather than at once.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setChannelListEnabled(true);
                            }
                        }, 1000);
                    } else {
                        ((MTPUsercenterRootAty) root).showMTDialog("", resJson.getString("msg"), "", null);
                        setChannelListEnabled(true);
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", MTPChargeChannelFragment.this.getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                    setChannelListEnabled(true);
                }
                // Runs after either branch, so the dialog is hidden on error replies too.
                loadingDialog.hide();
            }
        });
    }

    /**
     * Changes every child of the list, separator lines included.
     */
    private void setChannelListEnabled(boolean value) {
        for (int i = 0; i < channelListLayout.getChildCount(); i++) {
            channelListLayout.getChildAt(i).setEnabled(value);
        }
    }

    /**
     * Signs the item-order fields with SignMaker.getSign and returns the result; googleTradeId is
     * added only when it is non-empty. An internal call returns the bare signed string. Otherwise
     * the string is prefixed with function_name=internalchargenotify& and its URL-encoded form is
     * stored in encodeExtra. On a JSON or encoding error, the error is logged and whatever sign
     * holds at that point is returned.
     */
    private String payByCoupon(String serverName, String productId, String productName, int price, String tradeNo, String notifyUrl, String para, String googleTradeId, boolean internal) {
        JSONObject params = new JSONObject();
        String sign = "";
        try {
            params.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            params.put("rid", ((MTPUsercenterRootAty) root).getUserInfo().getRid());
            params.put("appid", ((MTPUsercenterRootAty) root).getAppId());
            params.put("channel_name", ((MTPUsercenterRootAty) root).getChannelId());
            params.put("region", serverName);
            params.put("product_id", productId);
            params.put("product_name", productName);
            params.put("count", price);
            params.put("out_trade_no", tradeNo);
            params.put("notify_url", notifyUrl);
            params.put("para", para);
            params.put("ip", ip);

            if (!"".equals(googleTradeId)) {
                params.put("googleTradeId", googleTradeId);// 谷歌支付时传入
            }
            if (internal) {
                sign = SignMaker.getSign(params, 2);
            } else {
                sign = "function_name=internalchargenotify&" + SignMaker.getSign(params, 2);
                encodeExtra = URLEncoder.encode(sign, encode);
            }
        } catch (JSONException e) {
            log.e(e);
        } catch (UnsupportedEncodingException e) {
            log.e(e);
        }

        log.i("payByCoupon::" + sign);

        return sign;
    }

    /**
     * Fetches the user's balance with a signed request and, on code 0, stores it in coupon and
     * refreshes the coupon and payable labels through fixForPayPrice. It returns early when root
     * or the user info is missing.
     */
    private void getBalance() {
        String url = HttpContants.getBillingUrl(HttpContants.USER_BALANCE);
        log.d("onClick::get_balance->url: " + url);

        JSONObject params = new JSONObject();

        if (root == null) {
            return;
        }
        if (((MTPUsercenterRootAty) root).getUserInfo() == null) {
            return;
        }
        try {
            params.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
        } catch (JSONException e) {
            log.d(e);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                root.finish();
            } catch (Exception e1) {
            }
        }

        String sendUrl = SignMaker.getSignUrl(params, url, 2);
        log.i("network::send " + sendUrl);

        HttpUtil.get(sendUrl, new HttpResponseHandler() {

            @Override
            public void onResponse(String responseUrl, int status, String response) throws JSONException {
                log.i("network::response,url: " + responseUrl + ",httpCode:" + status + ",response:" + response);
                if (status == 200) {
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.getInt("code") == 0) {
                        JSONObject data = resJson.getJSONObject("data");
                        coupon = data.getInt("balance");
                        ((MTPUsercenterRootAty) root).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvCoupon.setText((coupon / 10.0) + unit);
                                tvPay.setText(fixForPayPrice(coupon));
                            }
                        });
                    }
                } else {
                    log.d("network::connect failure.");
                }
            }
        });
    }

    /**
     * Loads the channels for the user's rid, signed with mode 1 rather than the mode 2 used
     * elsewhere, and appends a row for each active one under the Play row. If reading the user
     * info throws anything other than a JSONException, the activity is finished and no request is
     * sent.
     */
    private void getChannelList() {
        String url = HttpContants.getBillingUrl(HttpContants.CHARGE_CHANNEL_LIST);
        log.d("onClick::get_charge_channel_list->url: " + url);
        this.loadingDialog.show();

        JSONObject params = new JSONObject();
        try {
            params.put("rid", ((MTPUsercenterRootAty) root).getUserInfo().getRid());
        } catch (JSONException e) {
            log.e(e);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                root.finish();
            } catch (Exception e1) {
                log.e(e1);
            }
            return;
        }

        String sendUrl = SignMaker.getSignUrl(params, url, 1);
        log.i("network::send " + sendUrl);

        HttpUtil.get(sendUrl, new HttpResponseHandler() {

            @Override
            public void onResponse(String responseUrl, int status, String response) throws JSONException {
                log.i("network::response,url: " + responseUrl + ",httpCode:" + status + ",response:" + response);
                if (status == 200) {
                    loadingDialog.hide();
                    JSONObject resJson = new JSONObject(response);
                    if (resJson.getInt("code") == 0) {
                        JSONObject data = resJson.getJSONObject("data");
                        JSONArray channels = data.getJSONArray("channels");

                        // A separator goes between the Play row and the first server channel
                        // whenever the list is non-empty.
                        if (channels.length() > 0) {
                            channelListLayout.addView(addLine());
                        }

                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject channel = channels.getJSONObject(i);
                            int cId = channel.optInt("cid");
                            int channelStatus = channel.optInt("status");

                            // Only channels with status 1 get a row, and channel 3 is also left
                            // out while MtConfig.wxAppId is empty.
                            if (channelStatus == 1) {
                                if (cId == 3 && TextUtils.isEmpty(MtConfig.wxAppId)) { // 未配置 wxAppId 时跳过渠道 3
                                    continue;
                                }
                                channelListLayout.addView(createNewItem(channel.optInt("cid"), channel.getString("cname"), ""));
                            }

                            // Separators follow the array index rather than the rows added. An
                            // inactive channel still adds its separator, but channel 3 skipped by
                            // continue does not. For example, three channels with an inactive
                            // middle one give line, row, line, line, row.
                            if (i + 1 != channels.length()) {
                                channelListLayout.addView(addLine());
                            }
                        }

                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", MTPChargeChannelFragment.this.getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                // Runs after either branch; on status 200 the dialog was already hidden above.
                loadingDialog.hide();
            }
        });
    }

    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Back and close act only while the fragment is resumed and root is set. Clicks in any
            // other state are ignored.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    /**
     * Close finishes the whole activity, whereas back only calls goBack; both use the same
     * resumed-state check.
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                root.finish();
            }
        }
    };

    /**
     * Builds one clickable row whose view id is the channel id: an icon, a title that takes the
     * free width, an optional right-aligned subtitle and an arrow. The icon is looked up through
     * ResUtil.getDrawable by the name c plus the id, for example c9 for the Play row.
     */
    private LinearLayout createNewItem(int id, String title, String subTitle) {
        LinearLayout itemLayout = new LinearLayout(((MTPUsercenterRootAty) root).getContext());
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setClickable(true);
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        itemLayout.setPadding(
                (int) this.getResources().getDimension(ResUtil.getDimen("mtp_container_padding_rl_0")),
                0,
                (int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_pr")),
                0);
        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //宽度
                (int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_height"))); //高度
        itemLayout.setId(id);
        itemLayout.setOnClickListener(this);
        itemLayout.setLayoutParams(llp);

        String drawableName = "c" + id;

        ImageView iconView = new ImageView(((MTPUsercenterRootAty) root).getContext());
        iconView.setImageResource(ResUtil.getDrawable(drawableName));
        ViewGroup.LayoutParams ilp = new ViewGroup.LayoutParams((int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_title_icon_size")), (int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_title_icon_size")));
        iconView.setLayoutParams(ilp);
        itemLayout.addView(iconView);

        // 设置内容
        TextView titleView = new TextView(((MTPUsercenterRootAty) root).getContext());
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                0, // 宽度
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        titleView.setLayoutParams(tlp);
        titleView.setPadding((int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_title_pl")), 0, 0, 0);
        titleView.setTextColor(getResources().getColor(ResUtil.getColor("mtp_uc_list_title")));
        // Dimension resources come back in pixels, so they are converted to dip and then applied
        // in SP units.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(((MTPUsercenterRootAty) root).getContext(), this.getResources().getDimension(ResUtil.getDimen("mtp_text_max_up"))));
        titleView.setText(title);
        itemLayout.addView(titleView);

        if (!TextUtils.isEmpty(subTitle)) {
            // 设置副标题
            TextView subTitleView = new TextView(((MTPUsercenterRootAty) root).getContext());
            ViewGroup.LayoutParams slp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // 宽度
                    ViewGroup.LayoutParams.WRAP_CONTENT); //高度
            subTitleView.setLayoutParams(slp);
            subTitleView.setGravity(Gravity.RIGHT);
            subTitleView.setPadding(0, 0, (int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_ml")), 0);
            subTitleView.setTextColor(getResources().getColor(ResUtil.getColor("text_tint")));
            subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(((MTPUsercenterRootAty) root).getContext(), this.getResources().getDimension(ResUtil.getDimen("mtp_text_normal"))));
            subTitleView.setText(subTitle);
            itemLayout.addView(subTitleView);
        }

        ImageView rightArrowImageView = new ImageView(((MTPUsercenterRootAty) root).getContext());
        rightArrowImageView.setImageResource(ResUtil.getDrawable("right"));
        ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(
                (int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_width")),
                (int) this.getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_height")));
        rightArrowImageView.setLayoutParams(rlp);
        itemLayout.addView(rightArrowImageView);

        return itemLayout;
    }

    /**
     * Returns a full-width divider 2 pixels high in the frame_border colour, used between channel
     * rows.
     */
    private View addLine() {
        View line = new View(((MTPUsercenterRootAty) root).getContext());
        ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, //宽度
                2); //高度
        line.setBackgroundColor(this.getResources().getColor(ResUtil.getColor("frame_border")));
        line.setLayoutParams(llp);

        return line;
    }

    /**
     * Reports result 0 to the activity, tagged with whether this was an item order, then opens the
     * notify screen with the success text; payFailure below does the same with -1 and the failure
     * text.
     */
    private void paySuccess() {
        ((MTPUsercenterRootAty) root).setPaymentCallback(payItem, 0);
        ((MTPUsercenterRootAty) root).jumpNotifyFragment("n6", 0, root.getString(ResUtil.getString("mtp_user_center_notify_pay_success")));
    }

    private void payFailure() {
        ((MTPUsercenterRootAty) root).setPaymentCallback(payItem, -1);
        ((MTPUsercenterRootAty) root).jumpNotifyFragment("n7", 1, root.getString(ResUtil.getString("mtp_user_center_notify_pay_failure")));
    }

    /**
     * true means the coupon covers the whole payment, so the channels hide and the pay button
     * shows; false does the reverse.
     */
    private void switchPay(boolean isRMB) {
        if (isRMB) {
            channelsBlock.setVisibility(View.GONE);
            btnPay.setVisibility(View.VISIBLE);
        } else {
            channelsBlock.setVisibility(View.VISIBLE);
            btnPay.setVisibility(View.GONE);
        }
    }

    /**
     * The server's trade string is Base64 text; decoded and read as UTF-8, it becomes the order
     * info passed to AliPay. Result 9000 reports success, and 8000 shows the confirming toast and
     * reports failure. Any other status reports -2 without opening the notify screen. Exceptions,
     * for instance after the fragment has detached, are logged and dropped.
     */
    private void aliPayCallback(String info) {
        byte[] bytes = Base64.decode(info, Base64.DEFAULT);
        String payInfo = null;
        try {
            payInfo = new String(bytes, encode);
        } catch (UnsupportedEncodingException e) {
            log.e(e);
        }

        log.d("payInfo" + payInfo);

        new AliPay(root, payInfo, new PayResultCallBack() {
            @Override
            public void onPayResult(PayResult result, int status) {
                try {
                    String resultInfo = result.getResultStatus();
                    if (TextUtils.equals(resultInfo, "9000")) {
                        // 支付成功
                        showShortToast(((MTPUsercenterRootAty) root).getContext(), root.getString(ResUtil.getString("tips_alipay_pay_success")));
                        paySuccess();
                    } else {
                        // “8000”：支付结果确认中
                        if (TextUtils.equals(resultInfo, "8000")) {
                            showShortToast(((MTPUsercenterRootAty) root).getContext(), root.getString(ResUtil.getString("tips_alipay_pay_confirming")));

                            payFailure();
                        } else {
                            // 用户取消支付
                            showShortToast(((MTPUsercenterRootAty) root).getContext(), root.getString(ResUtil.getString("tips_alipay_pay_cancel")));

                            ((MTPUsercenterRootAty) root).setPaymentCallback(payItem, -2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.i("FragmentHasDetachded:" + MTPChargeChannelFragment.class.getSimpleName());
                }
            }
        });
    }

    private void upPayCallback(String info) {
    }

    // 拼接参数并附加微信 key 后取 MD5 大写作为签名
    private String genAppSign(HashMap<String, String> params) {
        // Pairs follow whatever order the HashMap iterates in; with a null or empty map, the
        // signed text is only key= followed by the app key.
        StringBuilder sb = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                sb.append(key);
                sb.append('=');
                sb.append(params.get(key));
                sb.append('&');
            }

        }
        sb.append("key=");
        sb.append(((MTPUsercenterRootAty) root).getWxAppkey());

        String sign = Utils.MD5(sb.toString()).toUpperCase();

        return sign;
    }

    /**
     * 判断应用是否已经安装
     *
     * @param context     上下文
     * @param packageName 要判断应用的包名
     * @return 是否安装
     */
    public boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Flags 0 request basic package info only; a null list leaves pName empty, so the result
        // is false.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> pName = new ArrayList<>();// 用于存储所有已安装程序的包名
        // 从pinfo中将包名字逐一取出，压入pName list中
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);// 判断pName中是否有目标程序的包名，有TRUE，没有FALSE
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The dialog is dismissed but kept, so callbacks arriving after this point can still
            // hide it.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the billing manager for the details of productId and, on an OK result, shows the
     * one-time offer's formatted price in tvTotal in place of the placeholder set in initData.
     */
    private void getGoodsPrice() {
        NativeBillingClientManager.queryInAppDetail(productId, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> skuDetailsList) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null) {
                        for (ProductDetails skuDetail : skuDetailsList) {
                            String goodsId = skuDetail.getProductId();
                            if (productId.equals(goodsId)) {
                                tvTotal.setText(skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                log.d("BillingClient>price: " + skuDetail.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void responseCode(int responseCode) {

    }

    /**
     * The OnPurchaseCallBack methods are reached through the listener registered in
     * onFragmentCreate; loading shows the dialog, and success, failure and cancel hide it.
     */
    @Override
    public void onLoading() {
        loadingDialog.show();
    }

    @Override
    public void onUserCancel() {

    }

    @Override
    public void onPaySuccess(List<Purchase> purchases) {

    }

    /**
     * Play success and failure reuse paySuccess and payFailure, so they report the same 0 and -1
     * codes as the server paths.
     */
    @Override
    public void onPaySuccess() {
        loadingDialog.hide();
        paySuccess();
    }

    @Override
    public void onPayFailure() {
        loadingDialog.hide();
        payFailure();
    }

    /**
     * A cancelled Play purchase only hides the dialog and reports nothing to the activity.
     */
    @Override
    public void onPayCancel() {
        loadingDialog.hide();
    }

    /**
     * Shows the loading dialog, then starts the Play purchase for productId 300 ms later through
     * the handler; the result comes back through the purchase callbacks above.
     */
    void onGooglePay(String tradeNo) {
        loadingDialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NativeBillingClientManager.startInAppPurchase(productId);
            }
        }, 300);
    }
}
