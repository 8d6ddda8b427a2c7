/*
 * Shows the user center recharge screen. It fetches a list of preset recharge amounts from the
 * billing server and renders each one as a clickable row. It also takes a custom amount capped at
 * 10000, and shows the account balance with a refresh control. When the view is created, initView
 * binds the views, initData starts the amount-list request and initEvent wires the listeners; the
 * request callback and the listeners use the fields bound in initView. Each resume requests the
 * balance again, and each balance response starts a short countdown that stops the refresh
 * animation. Preset rows and the custom confirm button both open the host activity's charge
 * channel screen with an id, an amount and the last fetched balance.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号中心 充值Fragment
 */
public class MTPChargeFragment extends BaseFragment {

    /**
     * 日志管理器
     */
    private MTPLog log = MTPLog.getInstance();

    private TextView tvBalance; // 余额（游戏币）
    private LinearLayout amountListLayout; // 金额列表
    private EditText etCustomAmount; // 自定义金额
    private Button butCustomConfirm; // 自定义金额确认
    private LinearLayout refreshLayout;
    private ImageView ivRefresh;
    /**
     * id, amount, balance and items are static, so every instance of this class shares them;
     * onFragmentCreate resets id, amount and items, while balance keeps its last fetched value.
     */
    private static int id;
    private static double amount;
    private static int balance;
    /**
     * Maps each preset row's view id, which is the server item id, to its amount; onFragmentClick
     * looks the amount up by the clicked view's id.
     */
    private static HashMap<Integer, Double> items;
    /**
     * Upper bound for the custom amount field, enforced in the TextWatcher by digit count and by
     * value.
     */
    private static final int maxNum = 10000; // 自定义金额上限
    /**
     * Frame animation taken from the refresh icon's background in initView; started on a refresh
     * click and stopped by countDownRunnable.
     */
    private AnimationDrawable animationDrawable;
    /**
     * Loading dialog owned by the host activity, shown while the amount list request is pending.
     */
    private Dialog loadingDialog;

    /**
     * 返回事件
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            // Back and close act only when the fragment is resumed.
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    };

    /**
     * 关闭事件
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View view) {
            if (root != null && mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).finish();
            }
        }
    };

    /**
     * Fragment创建时触发
     *
     * @param savedInstanceState 保存了视图实例状态
     */
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        try {
            log.d("onCreate");
            // If the activity is not an MTPUsercenterRootAty, the cast throws before root is
            // assigned, so the catch block finds root unset and fails creation with a
            // RuntimeException.
            root = (MTPUsercenterRootAty) this.getActivity();
            loadingDialog = ((MTPUsercenterRootAty) root).getLoadingDialog();
            // Resets the shared static values and replaces the id-to-amount map, so entries from
            // an earlier instance are not reused.
            id = -1;
            amount = 0;
            items = new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
            // Without an activity there is nowhere to show the error, so creation fails outright;
            // otherwise the error is shown and the user is sent back.
            if (root == null) {
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
    }

    /**
     * Fragment创建视图时触发
     *
     * @param inflater           布局加载器
     * @param container          其父视图
     * @param savedInstanceState 保存了视图实例状态
     * @return 视图
     */
    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData and initEvent, because the amount-list callback and
        // the listeners use the views it binds.
        try {
            log.d("onCreateView");

            // 加载子视图
            View view = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_charge"), container, false);
            // 初始化视图元素
            initView(view);
            // 初始化数据
            initData();
            // 初始化监听
            initEvent();
            return view;
        } catch (Exception e) {
            e.printStackTrace();
            if (root == null) {
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
        }
        // Reached only after an exception has been reported and goBack requested, in which case
        // the fragment supplies no view.
        return null;
    }

    /**
     * Fragment暂停时触发
     */
    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    /**
     * Fragment继续时触发
     */
    @Override
    protected void onFragmentResume() {
        // Runs on every resume, including the first, so the balance label is refreshed and the
        // refresh countdown restarts each time the screen returns.
        getBalance();
    }

    /**
     * Fragment的监听回调
     *
     * @param v 被点击的视图
     */
    @Override
    protected void onFragmentClick(View v) {
        ((MTPUsercenterRootAty) root).jumpChargeChannelFragment(true, 0, v.getId(), items.get(v.getId()), balance, null);
    }

    /**
     * 子类视图元素集合初始化
     *
     * @param view 布局视图
     */
    private void initView(View view) {
        // The root gets RelativeLayout params, and the title view built by the host activity is
        // added into the title-center container of this layout.
        view.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // 获取内容的父容器
        RelativeLayout containerLayout = (RelativeLayout) view
                .findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));
        // 添加标题
        containerLayout.addView(((MTPUsercenterRootAty) root).setBoxTitle("mtp_content_title_user_center_money_charge",
                view.getContext()));
        tvBalance = (TextView) view.findViewById(ResUtil.getId("tv_user_charge_balance"));
        amountListLayout = (LinearLayout) view.findViewById(ResUtil.getId("ll_amount_list"));
        etCustomAmount = (EditText) view.findViewById(ResUtil.getId("et_custom_amount"));
        butCustomConfirm = (Button) view.findViewById(ResUtil.getId("but_sure"));
        refreshLayout = (LinearLayout) view.findViewById(ResUtil.getId("lin_refresh"));
        ivRefresh = (ImageView) view.findViewById(ResUtil.getId("iv_refresh"));

        // 返回事件
        view.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);
        // 关闭事件
        view.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        // 设置刷新图片
        ivRefresh.setBackgroundResource(ResUtil.getDrawable("refresh_balance"));
        // The refresh_balance drawable must be an animation list; any other drawable makes this
        // cast throw, which onFragmentCreateView catches and reports.
        animationDrawable = (AnimationDrawable) ivRefresh.getBackground();
    }

    /**
     * 初始化自定义数据
     */
    @Override
    protected void initData() {
        // Preset amounts are requested once per view creation, while the balance is fetched
        // separately on each resume.
        getChargeAmountList();
    }

    /**
     * 监听动作初始化
     */
    @Override
    protected void initEvent() {
        // 编辑框设置监听
        etCustomAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                log.i("text changed. charSequence->" + charSequence);
                // Example: 12000 has 5 digits, no more than the 5 of 10000, but its value exceeds
                // 10000, so the text becomes 10000. A 6-digit entry is caught by the length test
                // alone, which short-circuits before parseInt and so never parses a number beyond
                // int range.
                if (!TextUtils.isEmpty(charSequence)) {
                    // Input over maxNum, or with more digits than it, is replaced by maxNum, which
                    // fires this watcher again with a value that no longer exceeds it.
                    if (charSequence.length() > String.valueOf(maxNum).length() || Integer.parseInt(charSequence.toString()) > maxNum) {
                        etCustomAmount.setText(String.valueOf(maxNum));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                log.i("after text changed");
                // The confirm button is visible only while the field holds text, so its click
                // handler is not reached with an empty field.
                if (editable.length() > 0) {
                    butCustomConfirm.setVisibility(View.VISIBLE);
                } else {
                    butCustomConfirm.setVisibility(View.INVISIBLE);
                }
            }
        });
        // 自定义金额跳转到充值渠道选择
        butCustomConfirm.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View view) {
                // Without a host activity there is no channel screen to open, so the click is
                // ignored.
                if (root == null) {
                    return;
                }
                ((MTPUsercenterRootAty) root).jumpChargeChannelFragment(true, 0, -1,
                        Integer.parseInt(etCustomAmount.getText().toString().trim()), balance, null);
            }
        });

        refreshLayout.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                // The spin starts on click; countDownRunnable stops it after the balance response
                // arrives and the countdown runs out.
                ivRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.start();
                    }
                });
                getBalance();
            }
        });
    }

    /**
     * Created on the thread that constructs the fragment, and runs countDownRunnable on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Countdown ticks left. Starting at 1, the run posted one second after a response decrements
     * it to 0 and reposts itself. The next run one second later reaches -1, resets it to 1 and
     * stops the animation, about two seconds after the response.
     */
    private int recLen = 1;
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            recLen--;
            if (recLen < 0) {
                recLen = 1;
                ivRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        animationDrawable.stop();
                        // Frame 0 leaves the icon resting on its first frame, and the icon is
                        // re-enabled after getBalance disabled it.
                        animationDrawable.selectDrawable(0);
                        ivRefresh.setEnabled(true);
                    }
                });
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void getBalance() {
        String url = HttpContants.getBillingUrl(HttpContants.USER_BALANCE);
        log.d("onClick::get_balance->url: " + url);

        // The icon stays disabled until countDownRunnable re-enables it after the response.
        ivRefresh.setEnabled(false);
        JSONObject jsonObject = new JSONObject();
        try {
            // lk from the user info is the only request parameter; a JSONException here is only
            // logged, and the request is still sent.
            jsonObject.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
        } catch (JSONException e) {
            log.d(e);
        }

        String signUrl = SignMaker.getSignUrl(jsonObject, url, 2);

        // 签名后的地址带有登录凭证，日志中只记录原地址
        log.i("network::send " + url);
        HttpUtil.get(signUrl, new HttpResponseHandler() {

            @Override
            public void onResponse(String url, int httpCode, String responseString) throws JSONException {
                log.i("network::response,httpCode:" + httpCode
                        + ",response:" + responseString);
                ((MTPUsercenterRootAty) root).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The countdown is scheduled for every response before any parsing,
                        // whatever the HTTP code, so the refresh animation stops even on errors.
                        handler.postDelayed(countDownRunnable, 1000);
                    }
                });
                if (httpCode == 200) {
                    // 解析JSON
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.getInt("code") == 0) {
                        jsonObject = jsonObject.getJSONObject("data");
                        // Stored in the shared static field and passed later to the charge channel
                        // screen by both the preset rows and the custom button.
                        balance = jsonObject.getInt("balance");
                        ((MTPUsercenterRootAty) root).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvBalance.setText(root.getString(ResUtil.getString("mtp_user_center_list_desc_balance"))
                                        + balance + getString(ResUtil.getString("mtp_defines_charge_game_coin_unit")));
                            }
                        });
                    } else {
                        // 错误
                        try {
                            // getString throws when msg is absent; the catch swallows that, so a
                            // non-zero code without msg shows nothing.
                            if (!TextUtils.isEmpty(jsonObject.getString("msg"))) {
                                ((MTPUsercenterRootAty) root)
                                        .showMTDialog("", jsonObject.getString("msg"), "", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Any non-200 status shows the generic network failure dialog and leaves the
                    // balance label as it was.
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("",
                            getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
            }
        });
    }

    private void getChargeAmountList() {
        String url = HttpContants.getBillingUrl(HttpContants.CHARGE_AMOUNT_LIST);

        log.d("onClick::get_charge_amount_list->url: " + url);
        // Every response hides the dialog again through the hide after the if/else; on status 200
        // it is also hidden before parsing, so a parse exception does not leave it showing.
        loadingDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rid", ((MTPUsercenterRootAty) root).getUserInfo().getRid());
            jsonObject.put("appid", ((MTPUsercenterRootAty) root).getAppId());
        } catch (JSONException e) {
            log.d(e);
        }
        url = SignMaker.getSignUrl(jsonObject, url, 1);

        log.i("network::send " + url);
        HttpUtil.get(url, new HttpResponseHandler() {

            @Override
            public void onResponse(String url, int httpCode, String responseString) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode
                        + ",response:" + responseString);
                if (httpCode == 200) {
                    loadingDialog.hide();
                    // 解析JSON
                    JSONObject jsonObject = new JSONObject(responseString);

                    if (jsonObject.getInt("code") == 0) {
                        jsonObject = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("amounts");
                        // Each entry adds one row, with a divider after every row but the last;
                        // for example, three amounts give row, line, row, line, row. A duplicate
                        // id overwrites the earlier map entry, while both rows stay in the list.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject amountObject = jsonArray.getJSONObject(i);
                            // Missing fields give id 0 from optInt and NaN from optDouble, but a
                            // missing name makes getString throw out of onResponse, which ends the
                            // loop with the rows added so far.
                            id = amountObject.optInt("id");
                            amount = amountObject.optDouble("amount");
                            // 压入集合
                            items.put(id, amount);
                            amountListLayout.addView(createNewItem(id, amountObject.getString("name"),
                                    amount));
                            if (i + 1 != jsonArray.length()) {
                                amountListLayout.addView(addLine());
                            }
                        }
                    } else {
                        // 错误
                        try {
                            if (!TextUtils.isEmpty(jsonObject.getString("msg"))) {
                                ((MTPUsercenterRootAty) root)
                                        .showMTDialog("", jsonObject.getString("msg"), "", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("",
                            getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                loadingDialog.hide();
            }
        });
    }

    /**
     * Builds one preset row: a horizontal, clickable layout whose view id is the server item id,
     * so onFragmentClick can map a click back to items. It holds the title, the amount text and an
     * arrow icon.
     */
    private LinearLayout createNewItem(
            int _id, String title, double amount
    ) {
        LinearLayout bigLayout = new LinearLayout(((MTPUsercenterRootAty) root).getContext());
        ViewGroup.LayoutParams bigLayoutParams;

        // 整合LinearLayout
        // 设置视图属性
        bigLayout.setOrientation(LinearLayout.HORIZONTAL);
        bigLayout.setClickable(true);
        bigLayout.setGravity(Gravity.CENTER_VERTICAL);
        bigLayout.setPadding(
                (int) getResources().getDimension(ResUtil.getDimen("mtp_container_padding_rl_0")),
                0,
                (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_pr")),
                0
        );
        bigLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_height"))
        );
        // 添加整个容器点击事件
        bigLayout.setId(_id);
        // The fragment itself is the click listener for every preset row.
        bigLayout.setOnClickListener(this);
        bigLayout.setLayoutParams(bigLayoutParams);

        // item标题
        TextView itemTitle = new TextView(((MTPUsercenterRootAty) root).getContext());
        itemTitle.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        itemTitle.setTextColor(getResources().getColor(ResUtil.getColor("mtp_uc_list_title")));
        // Each text size is read as a pixel dimension, converted back to dp by Utils.px2dip, and
        // applied in sp units.
        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(
                ((MTPUsercenterRootAty) root).getContext(),
                getResources().getDimension(ResUtil.getDimen("mtp_text_max_up"))));
        itemTitle.setText(title);
        bigLayout.addView(itemTitle);

        // item显示值
        TextView itemValue = new TextView(((MTPUsercenterRootAty) root).getContext());
        // Zero width with weight 1 makes the amount text take all the width left between the title
        // and the arrow, so its right gravity puts it next to the arrow.
        LinearLayout.LayoutParams itemValueParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f
        );
        itemValue.setLayoutParams(itemValueParams);
        itemValue.setGravity(Gravity.RIGHT);
        itemValue.setPadding(0,
                0, (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_ml")),
                0);
        itemValue.setTextColor(getResources().getColor(ResUtil.getColor("text_tint")));
        itemValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(
                ((MTPUsercenterRootAty) root).getContext(),
                getResources().getDimension(ResUtil.getDimen("mtp_text_normal"))));
        // The amount is truncated to an int and divided by 10 for display only: 105.7 becomes 105,
        // shown as 10.5 followed by the unit string. items keeps and passes on the undivided
        // amount.
        itemValue.setText((int) amount / 10.0 + getString(ResUtil.getString("mtp_defines_charge_unit")));
        bigLayout.addView(itemValue);

        ImageView itemRightArrow = new ImageView(((MTPUsercenterRootAty) root).getContext());
        itemRightArrow.setImageResource(ResUtil.getDrawable("right"));
        itemRightArrow.setLayoutParams(new ViewGroup.LayoutParams((int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_width")),
                (int) getResources().getDimension(ResUtil.getDimen("mtp_user_center_list_item_right_arrow_height"))));
        bigLayout.addView(itemRightArrow);

        return bigLayout;
    }

    private View addLine() {
        View view = new View(((MTPUsercenterRootAty) root).getContext());
        // A 2-pixel divider spanning the list width, which getChargeAmountList inserts between
        // rows.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        view.setBackgroundColor(getResources().getColor(ResUtil.getColor("frame_border")));
        view.setLayoutParams(layoutParams);
        return view;
    }
}
