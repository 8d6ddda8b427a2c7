/*
 * Lets the user choose email or phone recovery for an account. On creation it sends two signed
 * checks in parallel, one asking whether an email is bound and one whether a phone is bound, and
 * shows a loading dialog until both reply. The mail reply comes through the fragment's own
 * onResponse and the phone reply through an anonymous callback. Each reply sets a usable flag, may
 * append the returned value to its option label, raises the shared checkedItem counter and calls
 * checkEnd. checkEnd acts once the counter reaches two: it hides the dialog, reports a network
 * failure if one occurred, and shows the unbound tip when neither way is usable.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MTPFindPasswordChooseWayFragment
 * @Description: <找回密码-选择方式>业务代码
 */
public class MTPFindPasswordChooseWayFragment extends BaseFragment implements HttpResponseHandler {

    // log
    private MTPLog log = MTPLog.getInstance();

    // find password widget
    private LinearLayout butByPhone;
    private LinearLayout butByMail;
    /**
     * These flags stay false until a check reply with code 0 sets them, and the option clicks read
     * them.
     */
    private boolean canUsePhoneFind;
    private boolean canUseMailFind;
    /**
     * Set when either check gets a non-200 status; checkEnd reads it once.
     */
    private boolean hasError;
    private TextView tvByPhone;
    private TextView tvByMail;
    private Dialog loadingDialog;
    private LinearLayout linTips;

    /**
     * Static, so these are shared by every instance of this class; onFragmentCreate clears them
     * before the checks run.
     */
    private static String uid;
    private static String account;
    private static String phoneNum;
    private static String realPhone;
    private static String mail;
    /**
     * Counts the finished checks; a value of 2 means both replies are in.
     */
    private static int checkedItem;

    /**
     * 返回事件
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Ignores clicks that arrive after the fragment has lost its activity.
            if (root == null) return;
            ((MTPPassportRootAty) root).goBack();
        }
    };
    /**
     * 关闭事件
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (root == null) return;
            ((MTPPassportRootAty) root).setUserClose(true);
            root.finish();
        }
    };

    // 界面创建
    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        loadingDialog = ((MTPPassportRootAty) root).getLoadingDialog();
        uid = "";
        account = "";
        phoneNum = "";
        realPhone = "";
        mail = "";
        // Must be reset before initData sends the requests; otherwise a count left from an earlier
        // instance would stop checkEnd from firing on the second reply.
        checkedItem = 0;
        hasError = false;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        View v = inflater.inflate(ResUtil.getLayout("mtp_passport_fragment_find_pwd2"), container, false);
        // 初始化UI
        initView(v);
        // 初始化数据
        initData();
        // 初始化事件
        initEvent();
        return v;
    }

    /**
     * 点击事件实现
     *
     * @param v
     */
    @Override
    protected void onFragmentClick(View v) {
        // The mail option jumps to the mail page with the account and the email from the check, or
        // explains in a dialog that no email is bound.
        if (v.getId() == ResUtil.getId("ll_find_by_mail")) {
            log.i("canUseMailFind: " + canUseMailFind);
            if (canUseMailFind) {
                // 跳去找回密码邮箱页面
                ((MTPPassportRootAty) root).jumpFindPasswordByMailFragment(account, mail);
            } else {
                // 没绑定邮箱，无法使用邮箱找回密码
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_content_no_bind_mail_try_other_way")), "", null);
            }
        } else if (v.getId() == ResUtil.getId("ll_find_by_phone")) {
            log.i("canUsePhoneFind: " + canUsePhoneFind);
            if (canUsePhoneFind) {
                // 跳去找回密码手机页面
                ((MTPPassportRootAty) root).jumpFindPasswordByPhoneFragment(account, phoneNum, realPhone);
            } else {
                // 没绑定手机号，无法使用手机号找回密码
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_content_no_bind_phone_try_other_way")), "", null);
            }
        }
    }

    /**
     * 初始化view
     *
     * @param v
     */
    private void initView(View v) {
        // rootLayout最外层自动匹配整字段高宽
        v.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));


        RelativeLayout titleCenterAreaContainer = (RelativeLayout) v.findViewById(ResUtil.getId(MTPPassportRootAty.boxTitleCenterAreaContainerResName));
        View jobRoot = ((MTPPassportRootAty) root).setBoxTitle("mtp_content_title_find_pwd", v.getContext());
        titleCenterAreaContainer.addView(jobRoot);

        // init back & close
        v.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);

        v.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

        //init find password
        linTips = (LinearLayout) v.findViewById(ResUtil.getId("lin_unbind_tips"));
        butByMail = (LinearLayout) v.findViewById(ResUtil.getId("ll_find_by_mail"));
        butByPhone = (LinearLayout) v.findViewById(ResUtil.getId("ll_find_by_phone"));
        tvByMail = (TextView) v.findViewById(ResUtil.getId("tv_find_by_mail"));
        tvByPhone = (TextView) v.findViewById(ResUtil.getId("tv_find_by_phone"));

    }

    /**
     * 初始化各数据
     */
    @Override
    protected void initData() {
        // 提示菊花显示
        loadingDialog.show();

        Bundle args = getArguments();
        if (args != null) {
            uid = args.getString("uid");
            account = args.getString("account");
            log.i("find_password_choose_way::uid->" + uid + ", account->" + account);
        }

        // Both calls return at once and the replies may come back in either order, so a counter,
        // not call order, decides when the page is done.
        checkMailWay();

        checkPhoneWay();
    }

    /**
     * 初始化事件
     */
    @Override
    protected void initEvent() {
        // 点击监听
        butByMail.setOnClickListener(this);
        butByPhone.setOnClickListener(this);
    }

    /**
     * HTTP回调函数
     *
     * @param url
     * @param httpCode
     * @param response
     * @throws JSONException
     */
    @Override
    public void onResponse(String url, int httpCode, String response) throws JSONException {
        log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
        // Counted before the status is checked, so a failed request still counts toward the two.
        ++checkedItem;
        if (httpCode == 200) {
            log.d("checkMailWay->response: " + response);

            JSONObject object = new JSONObject(response);
            int code = object.getInt("code");

            // On code 0, data.email is kept in mail and, when non-empty, appended on a new line to
            // the label text, so the label becomes its old text plus "\n" plus the address. Any
            // other code marks the mail way unusable.
            if (code == 0) { // 有邮箱信息
                JSONObject data = object.getJSONObject("data");
                String _mail = data.getString("email");
                data.getString("realemail");
                mail = _mail;
                if (!TextUtils.isEmpty(_mail)) {
                    String oriText = tvByMail.getText().toString().trim();
                    String newText = oriText + "\n" + _mail;
                    tvByMail.setText(newText);
                }
                // 通过邮箱找回
                canUseMailFind = true;
            } else { // 无邮箱信息
                canUseMailFind = false;
            }
        } else {
            log.d("network::connect failure.");
            // A failed status leaves canUseMailFind unchanged and only records the error.
            hasError = true;
        }
        // 尝试显示弹窗
        checkEnd();
    }

    /**
     * 检查是否存在绑定邮箱信息
     */
    private void checkMailWay() {
        // 准备发送请求
        String url = HttpContants.getUrl(HttpContants.CHECK_MAIL);
        log.d("onClick::check_mail->url: " + url);

        // 请求参数
        JSONObject args = new JSONObject();
        try {
            args.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            args.put("acc", account);
            args.put("uid", uid);
        } catch (JSONException e) {
            log.d(e);
        }
        // The mail and phone checks send the same rid, acc and uid arguments, signed the same way.
        url = SignMaker.getSignUrl(args, url, 1);
        // 发送请求
        log.i("network::send " + url);
        HttpUtil.get(url, MTPFindPasswordChooseWayFragment.this);
    }

    /**
     * 检查是否存在绑定手机信息
     */
    private void checkPhoneWay() {
        // 准备发送请求
        String url = HttpContants.getUrl(HttpContants.CHECK_PHONE);
        log.d("onClick::check_phone->url: " + url);

        // 请求参数
        JSONObject args = new JSONObject();
        try {
            args.put("rid", ((MTPPassportRootAty) root).getUserInfo().getRid());
            args.put("acc", account);
            args.put("uid", uid);
        } catch (JSONException e) {
            log.d(e);
        }
        url = SignMaker.getSignUrl(args, url, 1);

        // 发送请求
        log.i("network::send " + url);
        // Uses its own callback, so the phone reply does not go through the mail parsing in
        // onResponse.
        HttpUtil.get(url, new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + httpCode + ",response:" + response);
                ++checkedItem;
                if (httpCode == 200) {
                    log.d("checkPhoneWay->response: " + response);

                    JSONObject object = new JSONObject(response);
                    int code = object.getInt("code");
                    if (code == 0) { // 有手机号信息
                        JSONObject data = object.getJSONObject("data");
                        // realPhone keeps "fullphone" and phoneNum keeps "phone"; only phoneNum is
                        // added to the label.
                        realPhone = data.getString("fullphone");
                        String _phone = data.getString("phone");
                        phoneNum = _phone;
                        if (!TextUtils.isEmpty(_phone)) {
                            String oriText = tvByPhone.getText().toString().trim();
                            String newText = oriText + "\n" + _phone;
                            tvByPhone.setText(newText);
                        }
                        canUsePhoneFind = true; // 通过手机号找回
                    } else { // 无手机号信息
                        canUsePhoneFind = false;
                    }
                } else {
                    log.d("network::connect failure.");
                    hasError = true;
                }

                // 尝试显示弹窗
                checkEnd();
            }
        });
    }

    /**
     * 尝试查结束
     */
    private void checkEnd() {
        log.i("checksum: " + checkedItem);
        // The first reply raises the count to 1 and does nothing else. The second raises it to 2,
        // which hides the dialog and runs the error and tip checks once for the pair.
        if (checkedItem == 2) {
            if (hasError) {
                // 弹出一个对话框
                ((MTPPassportRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
            }
            loadingDialog.hide();
            // The tip appears only when both flags are false, for example when both replies carry
            // a non-zero code; a failed request leaves its flag at its default false.
            if (!canUseMailFind && !canUsePhoneFind) {
                linTips.setVisibility(View.VISIBLE); // 显示未绑定提示
            }
        }
    }


    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

}
