/*
 * Shows the result page of a user-center operation: a success or failure icon, a message, and a
 * title picked by where the user came from, all read from the fragment arguments. initData fills
 * the views from the arguments when the view is built and again on every resume, and initEvent
 * wires the OK button. The OK button then takes one of three paths set by those arguments. It
 * finishes the Activity after a game payment. After a mail bind or unbind it queries the server
 * for the mail, stores it in the shared user info and returns to the main page. Otherwise it
 * returns straight to the main page.
 */
package com.mirenix.zyousdk.member.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.SignMaker;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import org.json.JSONException;
import org.json.JSONObject;

public class MTPNotifyFragment extends BaseFragment {

    /**
     * Container inside the title bar; initData replaces its children with the title view for the
     * current source.
     */
    private RelativeLayout rlTitle ;
    /** 用户自定义图标: 表示"成功"或"失败" */
    private ImageView ivICON ;
    /** 用户自定义信息: 表示操作结果信息 */
    private TextView tvResult ;

    /**
     * OK button; checkMail disables it while the mail query is in flight, so a second tap cannot
     * send another request.
     */
    private Button btnSure ;

    private MTPLog log = MTPLog.getInstance();

    private boolean gamePay ; // 从游戏充值进来

    private boolean mailBind ; // 来自绑定邮箱或解绑邮箱页面, 确定时需要更新用户信息的邮箱


    /**
     * 点击返回按钮事件监听
     */
    private MTClickListener onBackEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null == root)
                return ;
            // Back is acted on only while the fragment is resumed. At any other status the click is
            // ignored.
            if(mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).goBack();
            }
        }
    } ;

    /**
     * 点击关闭按钮事件监听
     */
    private MTClickListener onCloseEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (null == root)
                return ;
            // Close finishes the whole user-center Activity, not just this page, and only while
            // the fragment is resumed.
            if(mFragmentStatus == STATUS_ONRESUME) {
                ((MTPUsercenterRootAty) root).finish();
            }
        }
    } ;

    private void initView(View rootView) {

        // Makes the inflated page fill its RelativeLayout parent in both directions.
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        rlTitle = rootView.findViewById(ResUtil.getId(MTPUsercenterRootAty.boxTitleCenterAreaContainerResName));

        ivICON = rootView.findViewById(ResUtil.getId("iv_operate_icon"));
        tvResult = rootView.findViewById(ResUtil.getId("tv_operate_result"));

        btnSure = rootView.findViewById(ResUtil.getId("but_ok"));

        rootView.findViewById(ResUtil.getId(componentBackName)).setOnClickListener(onBackEvt);

        rootView.findViewById(ResUtil.getId(componentCloseName)).setOnClickListener(onCloseEvt);

    }

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        // Cleared on creation; only sources n4 and n5 in initData set it to true.
        mailBind = false ;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initView must run before initData and initEvent, since both use the views it looks up.
        // Any exception from these steps lands in the catch, including the one a missing source
        // causes in initData.
        try {
            log.d("onCreateView");
            View rootView = inflater.inflate(ResUtil.getLayout("mtp_usercenter_fragment_notify"), container, false);

            initView(rootView);
            initData();
            initEvent();
            return rootView;
        } catch (Exception e) {
            e.printStackTrace();
            // Without a host Activity there is nothing to show the error on, so the failure is
            // rethrown as an unchecked exception. Otherwise the error is shown, the page is popped
            // and no view is returned.
            if (null == root) {
                throw new RuntimeException();
            }
            HandleException.showWrong(root, e.toString());
            ((MTPUsercenterRootAty) root).goBack();
            return null;
        }
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");

    }

    @Override
    protected void onFragmentResume() {
        // Re-reads the arguments on every resume, so the icon, message and title follow the
        // current arguments.
        initData();
    }

    @Override
    protected void initData() {
        // Stays empty when there are no arguments or the source matches no case, and then the
        // title bar is left as it is.
        String title = "" ; // 标题栏资源名

        Bundle bundle = getArguments();
        if (null != bundle) {

            gamePay = bundle.getBoolean("gamePay", false) ;

            String res = bundle.getString("result") ;  // 提示信息
            /**
             * 根据来源source选择标题栏:
             * n1/n2修改安全手机 -- n3修改密码 -- n4绑定邮箱 -- n5解绑邮箱 -- n6支付成功 -- n7支付失败 -- n8实名认证
             * flag: 0=成功 其他=失败
             */
            String source = bundle.getString("source");
            // A switch on a String throws NullPointerException when the value is null, so the
            // arguments must carry a source.
            switch (source){
                case "n1":
                case "n2":
                    title = "mtp_content_title_user_center_modify_security_phone" ;
                    break ;
                case "n3":
                    title = "mtp_content_title_user_center_modify_pwd" ;
                    break ;
                case "n4":
                    mailBind = true ;
                    title = "mtp_content_title_user_center_bind_security_mail" ;
                    break ;
                case "n5":
                    mailBind = true ;
                    title = "mtp_content_title_user_center_unbind_security_mail" ;
                    break ;
                case "n6":
                    title = "mtp_content_title_user_center_pay_success" ;
                    break ;
                case "n7":
                    title = "mtp_content_title_user_center_pay_failure" ;
                    break ;
                case "n8":
                    title = "mtp_content_title_user_center_auth_realname" ;
                    break ;
                default:
                    break;
            }
            tvResult.setText(res);
            // Bundle.getInt returns 0 for a missing key, so arguments without a flag show the
            // success icon. For example, flag 0 shows chenggong, while flag 1 or -1 shows shibai.
            int flag = bundle.getInt("flag") ;
            if(flag == 0){
                ivICON.setImageResource(ResUtil.getDrawable("chenggong"));
            }else{
                ivICON.setImageResource(ResUtil.getDrawable("shibai"));
            }
        }
        if(!TextUtils.isEmpty(title)){
            View boxTitle = ((MTPUsercenterRootAty) root).setBoxTitle(title, ((MTPUsercenterRootAty) root).getContext());
            // initData runs on view creation and on each resume, so the old title view is removed
            // first; otherwise every resume would stack another title.
            rlTitle.removeAllViews();
            rlTitle.addView(boxTitle);
        }
    }

    @Override
    protected void initEvent() {
        /**
         * 确定事件
         */
        btnSure.setOnClickListener(new MTClickListener() {
            @Override
            public void onMTClick(View v) {
                // 若为游戏充值, 则直接退出Activity
                if (gamePay) {
                    if (null == root)
                        return;
                    ((MTPUsercenterRootAty) root).finish();
                    return;
                }
                if (mailBind) { // 若为邮箱绑定/解绑, 则需要更新用户信息的邮箱
                    checkMail();
                } else { // 若非邮箱绑定/解绑, 则直接返回主页面
                    if (null == root)
                        return;
                    ((MTPUsercenterRootAty) root).jumpMainFragment();
                }
            }
        });
    }

    @Override
    protected void onFragmentClick(View v) {

    }

    /**
     * 邮箱绑定/解绑后, 查询并更新用户信息的邮箱, 然后返回主页面
     */
    private void checkMail(){
        // Disables the OK button, then sends a signed GET with the current user's lk and uid. The
        // response handler stores the mail, re-enables the button and moves on to the main page.
        String url = HttpContants.getUrl(HttpContants.CHECK_MAIL);
        log.d("onClick::check_mail->url: " + url);
        btnSure.setEnabled(false);


        JSONObject params = new JSONObject();
        // A JSONException while building the parameters is only logged; the request is still
        // signed and sent with whatever was added.
        try {
            params.put("lk", ((MTPUsercenterRootAty) root).getUserInfo().getLk());
            params.put("uid", ((MTPUsercenterRootAty) root).getUserInfo().getUid());
        } catch (JSONException e) {
            log.d(e);
        }

        String _url_ = SignMaker.getSignUrl(params, url, 1);
        log.i("network::send " + _url_);
        HttpUtil.get(_url_, new HttpResponseHandler(){
            @Override
            public void onResponse(String url, int status, String response) throws JSONException {
                log.i("network::response,url: " + url + ",httpCode:" + status + ",response:" + response);
                // The mail is updated only when the HTTP status is 200 and the body's code is 0.
                // Any other code leaves the stored mail unchanged without telling the user, but
                // every path that gets past parsing still re-enables the button and jumps to the
                // main page.
                if(status == 200){ // 获取响应内容成功
                    log.d("check_mail->response: " + response);
                    // A body that is not valid JSON, or that lacks code, throws JSONException out
                    // of onResponse and skips the steps below.
                    JSONObject json = new JSONObject(response);

                    int code = json.getInt("code");
                    if(code == 0){
                        JSONObject data = json.getJSONObject("data");
                        // 更新用户实例
                        ((MTPUsercenterRootAty) root).getUserInfo().setMail(data.getString("realemail").trim());
                    }
                }else{
                    // A non-200 status shows a network-failure dialog, yet the page still moves on
                    // to the main page below.
                    log.d("network::connect failure.");
                    ((MTPUsercenterRootAty) root).showMTDialog("", getString(ResUtil.getString("tips_network_connection_failure")), "", null);
                }
                btnSure.setEnabled(true);
                ((MTPUsercenterRootAty) root).jumpMainFragment();
            }
        });
    }
}
