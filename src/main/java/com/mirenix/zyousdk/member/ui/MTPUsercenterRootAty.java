/*
 * Hosts the user-center pages in one activity by swapping fragments into a single container and
 * keeping its own fragments list, whose last element is the visible page. Each jump method builds
 * a new fragment, replaces the container content and appends it to the list. goBack pops the list
 * and shows the previous instance again, and finishes the activity when only one page remains. The
 * launching intent's action picks the first page, and the pay action sets gamePay so payment
 * outcomes reach the game through setPaymentCallback. Payment results come through onActResult or
 * are replayed on resume from the static onWxPayBundle, and an unfinished payment is reported as
 * cancelled when the activity finishes.
 */
package com.mirenix.zyousdk.member.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.ui.BaseAty;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.member.ui.fragment.MTPAuthRealNameFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPBindMailFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPBindPhoneFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPChargeChannelFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPChargeFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPConsumeRecordFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPMainFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPNotifyFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPPersonInfoFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPProtocolFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPResetPwdFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPSetNickNameFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPUnBindMailFragment;
import com.mirenix.zyousdk.member.ui.fragment.MTPUnBindPhoneFragment;
import com.mirenix.zyousdk.model.GuluUserInfo;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.model.MtPayInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MTPUsercenterRootAty extends BaseAty {

    public static String boxTitleCenterAreaContainerResName = "rl_title_center";

    private Context mContext;
    /**
     * Animation resource ids resolved in onActCreate. Most forward jumps use them as enter/exit
     * animations; the main, nickname and dialog-style real-name pages, the payment-result notify
     * pages and a charge-channel page opened with jump2G false are replaced without them.
     */
    private int outAnimId;
    private int enterAnimId;

    /**
     * Static slot for a payment-result intent. onActResumeBefore replays it through
     * onActivityResult and then sets it to null, so each stored intent is handled once.
     */
    public static Intent onWxPayBundle;
    private InputMethodManager imm;
    /**
     * True only when onActCreate saw the pay action. It decides whether statuses reach the game
     * callback, and cancelPay reports for a game pay only when forced.
     */
    private boolean gamePay;

    /**
     * Back navigation over the fragments list. A notify page on top defers to the base back
     * handling; a single page ends the activity; otherwise the page below is shown again and the
     * top entry is dropped.
     */
    public void goBack(){
        try{
            if(fragments.size() > 0){
                if(fragments.get(fragments.size()-1) instanceof MTPNotifyFragment){
                    super.onActBackPressed();
                    return;
                }
                // With one page left, a pending cancel is reported and the activity closes, so the
                // container is never left empty.
                if(1==fragments.size()){
                    cancelPay(false);
                    finish();
                }else{
                    // cancelPay inspects the top of the list, so it has to run before the removal
                    // below; otherwise a charge-channel page being left would not be seen.
                    cancelPay(false);
                    // The earlier fragment instance is reused, not recreated, and is replaced in
                    // without custom animations.
                    Fragment fragment = (Fragment) fragments.get(fragments.size()-2);
                    if(getCurrentFocus()!=null){
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    getSupportFragmentManager().beginTransaction().replace(rootViewId, fragment).commitAllowingStateLoss();
                    // The list is popped after the replace is queued, so its last element again
                    // matches the page in the container.
                    fragments.remove(fragments.size() - 1);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Any failure during navigation falls back to closing the activity; a failure of
            // finish itself is ignored.
            try {
                finish();
            }catch (Exception e1){
            }
        }
    }

    @Override
    protected void onActResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is ignored, so no status is reported.
        if(data == null){
            return;
        }
        // Only "success", "fail" and "cancel" are acted upon, compared case-insensitively; any
        // other value does nothing.
        String payResult = data.getExtras().getString("pay_result");
        if(payResult.equalsIgnoreCase("success")){
            Toast.makeText(MTPUsercenterRootAty.this,getString(ResUtil.getString("tips_alipay_pay_success")),Toast.LENGTH_SHORT).show();
            // Statuses sent to the game are 0 for success, -1 for failure and -2 for cancel.
            // Success shows notify page "n6" with flag 0, failure "n7" with flag 1, and cancel
            // only shows a toast and stays on the current page.
            setPaymentCallback(gamePay, 0);
            jumpNotifyFragment("n6",0,getString(ResUtil.getString("mtp_user_center_notify_pay_success")));

        }else if(payResult.equalsIgnoreCase("fail")){
            Toast.makeText(MTPUsercenterRootAty.this,getString(ResUtil.getString("mtp_content_title_user_center_pay_failure")),Toast.LENGTH_SHORT).show();
            setPaymentCallback(gamePay, -1);
            jumpNotifyFragment("n7",1,getString(ResUtil.getString("mtp_user_center_notify_pay_failure")));

        }else if(payResult.equalsIgnoreCase("cancel")){
            Toast.makeText(MTPUsercenterRootAty.this,getString(ResUtil.getString("tips_alipay_pay_cancel")),Toast.LENGTH_SHORT).show();
            setPaymentCallback(gamePay, -2);
        }
    }

    @Override
    public void onActBackPressed() {
        log.i("onBackPressed");
        goBack();
    }

    /**
     * Clears the global paying flag on every call, even when gamePay is false. It forwards status
     * to the static _callback only for a game pay with a callback set, and any exception thrown by
     * onBuy is printed and swallowed.
     */
    public void setPaymentCallback(boolean gamePay, final int status) {
        MtConfig.isPaying = false;
        if(!gamePay){
            return;
        }
        if(ZYouSDK._callback==null){
            return;
        }
        try{
            ZYouSDK._callback.onBuy(status);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * Raw list of the fragments in navigation order; the last element is the current page. Jump
     * methods append, goBack pops, and jumpMainFragment and onActFinish clear it.
     */
    private ArrayList fragments = new ArrayList();

    public Context getContext() {
        return mContext;
    }
    public Dialog getLoadingDialog() {
        return loadingDialog;
    }
    public MTUserInfo getUserInfo() {
        return userInfo;
    }

    public GuluUserInfo getGuluUserInfo(){
        return guluUserInfo;
    }

    /**
     * Lazily fetched here as well, since onActCreate also assigns it directly.
     */
    public InputMethodManager getImm() {
        if(imm==null){
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        return imm;
    }
    public String getAppId(){
        return MtConfig.mtAppId;
    }
    public String getChannelId(){
        return MtConfig.mtAppChannel;
    }
    public String getWxAppkey(){
        return MtConfig.wxPayAppKey;
    }
    public String getWxPartnerID(){
        return MtConfig.wxPayPartnerId;
    }
    /**
     * Focus is taken at once, but the keyboard request runs 300 ms later on a new Timer thread,
     * giving the field time to be attached. Each call creates its own Timer.
     */
    public void focusAndShowInput(final EditText etTarget) {
        etTarget.requestFocus();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getImm().showSoftInput(etTarget, 0);
            }
        }, 300);
    }

    /**
     * Builds a wrap-content TextView for a page title, with text looked up by resource name
     * through ResUtil; the caller places it in its layout.
     */
    public TextView setBoxTitle(String titleResName,Context context) {
        TextView boxTitleCenterArea = new TextView(context);
        boxTitleCenterArea.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        boxTitleCenterArea.setTextColor(getResources().getColor(ResUtil.getColor("container_title")));
        // The pixel dimension is converted with Utils.px2dip and the result is applied in sp
        // units.
        boxTitleCenterArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.px2dip(getContext(),getResources().getDimension(ResUtil.getDimen("mtp_text_container_title_normal"))));
        boxTitleCenterArea.setText(getString(ResUtil.getString(titleResName)));
        return boxTitleCenterArea;
    }
    public void showError(LinearLayout errorLayout,TextView tvMsg,String content) {
        errorLayout.setVisibility(View.VISIBLE);
        tvMsg.setText(content);
    }

    /**
     * Empty button text falls back to the common confirm label. Message, button text and runnable
     * are passed on to MtCore's dialog together with false.
     */
    public void showMTDialog(String strTips, String strMsg, String strButton, Runnable runnable){
        if(TextUtils.isEmpty(strTips)){
            strTips = getString(ResUtil.getString("tips_common_title"));
        }
        if(TextUtils.isEmpty(strButton)){
            strButton = getString(ResUtil.getString("tips_common_confirm_sure_but_text"));
        }
        MtCore.instance().showDialog(this,strMsg,strButton,false,runnable);
    }

    /**
     * Needs at least 11 characters, or substring throws. It keeps the first three and characters 8
     * to 10, for example "12345678901" becomes "123*****901".
     */
    public String formatPhoneNum(String phoneNum) {
        return String.format("%s*****%s",phoneNum.substring(0,3),phoneNum.substring(8,11));
    }
    private MTPMainFragment mtpMainFragment;
    private MTPNotifyFragment mtpNotifyFragment;
    /**
     * Resets navigation: the main page becomes the only list entry, so a later back press from it
     * finishes the activity.
     */
    public void jumpMainFragment() {
        try{
            mtpMainFragment = new MTPMainFragment();
            getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpMainFragment, "mainFragment").commitAllowingStateLoss();
            fragments.clear();
            fragments.add(mtpMainFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPPersonInfoFragment mtpPersonInfoFragment;
    /**
     * Forward jumps like this one share a pattern: a new instance on each call, an animated
     * replace, then a push onto fragments. If the transaction throws, the error is printed and
     * shown through HandleException.showWrong, and the list is left unchanged.
     */
    public void jumpPersonInfoFragment() {
        try{
            mtpPersonInfoFragment = new MTPPersonInfoFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpPersonInfoFragment, "personInfoFragment").commitAllowingStateLoss();
            fragments.add(mtpPersonInfoFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPConsumeRecordFragment mtpConsumeRecordFragment;
    public void jumpConsumeRecordFragment() {
        try{
            mtpConsumeRecordFragment = new MTPConsumeRecordFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpConsumeRecordFragment, "consumeRecordFragment").commitAllowingStateLoss();
            fragments.add(mtpConsumeRecordFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }



    private MTPBindPhoneFragment mtpBindPhoneFragment;
    public void jumpBindPhoneFragment() {
        try{
            mtpBindPhoneFragment = new MTPBindPhoneFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpBindPhoneFragment, "bindPhoneFragment").commitAllowingStateLoss();
            fragments.add(mtpBindPhoneFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPUnBindPhoneFragment mtpUnBindPhoneFragment;
    public void jumpUnBindPhoneFragment() {
        try{
            mtpUnBindPhoneFragment = new MTPUnBindPhoneFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpUnBindPhoneFragment, "unbindPhoneFragment").commitAllowingStateLoss();
            fragments.add(mtpUnBindPhoneFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPResetPwdFragment mtpResetPwdFragment;
    public void jumpModifyPasswordFragment() {
        try{
            mtpResetPwdFragment = new MTPResetPwdFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpResetPwdFragment, "modifyPwdPhoneFragment").commitAllowingStateLoss();
            fragments.add(mtpResetPwdFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPAuthRealNameFragment mtpAuthRealNameFragment;
    public void jumpAuthRealNameFragment() {
        try{
            mtpAuthRealNameFragment = new MTPAuthRealNameFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpAuthRealNameFragment, "authRealNameFragment").commitAllowingStateLoss();
            fragments.add(mtpAuthRealNameFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPBindMailFragment mtpBindMailFragment;
    public void jumpBindMailFragment() {
        try{
            mtpBindMailFragment = new MTPBindMailFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpBindMailFragment, "bindMailFragment").commitAllowingStateLoss();
            fragments.add(mtpBindMailFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }


    private MTPUnBindMailFragment mtpUnBindMailFragment;
    public void jumpUnBindMailFragment() {
        try{
            mtpUnBindMailFragment = new MTPUnBindMailFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpUnBindMailFragment, "unbindMailFragment").commitAllowingStateLoss();
            fragments.add(mtpUnBindMailFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }
    private MTPChargeChannelFragment mtpChargeChannelFragment;
    /**
     * Packs its parameters into the fragment's arguments; the originalAmount parameter is stored
     * under the key "coupon".
     */
    public void jumpChargeChannelFragment(boolean jump2G,int source, int channelId, double amount, int originalAmount, Bundle bundle) {
        try{
            mtpChargeChannelFragment = new MTPChargeChannelFragment();
            Bundle args = new Bundle();
            args.putInt("source",source);
            args.putInt("id", channelId);
            args.putDouble("amount", amount);
            args.putInt("coupon", originalAmount);
            // Order details are copied only when the bundle holds a serialized MtPayInfo under
            // "info"; otherwise only the four numeric arguments are set.
            if(bundle!=null&&bundle.containsKey("info")){
                MtPayInfo payInfo = (MtPayInfo)bundle.getSerializable("info");
                args.putString("serverName",payInfo.getServerName());
                args.putString("productId",payInfo.getProductId());
                args.putString("productName",payInfo.getProductName());
                args.putString("tradeNo",payInfo.getTradeNo());
                args.putString("para",payInfo.getExtra());
                args.putString("notifyUrl",payInfo.getNotifyUrl());
                args.putInt("price", payInfo.getPrice());
            }
            mtpChargeChannelFragment.setArguments(args);
            // jump2G selects the animated replace; onActCreate passes false, so a page opened for
            // a game pay appears without animation.
            if(jump2G){
                getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpChargeChannelFragment, "chargeChannelFragment").commitAllowingStateLoss();
            }else
                getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpChargeChannelFragment, "chargeChannelFragment").commitAllowingStateLoss();
            log.i("prepareAddFragment:" + args.toString());
            fragments.add(mtpChargeChannelFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }
    private MTPChargeFragment mtpChargeFragment;
    public void jumpChargeFragment() {
        try{
            mtpChargeFragment = new MTPChargeFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpChargeFragment, "chargeFragment").commitAllowingStateLoss();
            fragments.add(mtpChargeFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    /**
     * Shows a result page. The payment-result types "n6" and "n7" come from onActResult with flags
     * 0 and 1.
     */
    public void jumpNotifyFragment(String type, int state, String message) {
        try{
            mtpNotifyFragment = new MTPNotifyFragment();
            Bundle bundle = new Bundle();
            bundle.putString("source",type);
            bundle.putInt("flag",state);
            bundle.putString("result",message);
            // gamePay is handed to the page so it can tell a game-triggered payment from one
            // started inside the user center.
            bundle.putBoolean("gamePay",gamePay);
            mtpNotifyFragment.setArguments(bundle);
            // payment result pages are shown without the slide-in animation
            if(type.equals("n6") || type.equals("n7"))
                getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpNotifyFragment, "notifyFragment").commitAllowingStateLoss();
            else
                getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpNotifyFragment, "notifyFragment").commitAllowingStateLoss();
            fragments.add(mtpNotifyFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPProtocolFragment mtpProtocolFragment;
    public void jumpProtocolFragment() {
        try{
            mtpProtocolFragment = new MTPProtocolFragment();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(enterAnimId,outAnimId).replace(rootViewId, mtpProtocolFragment, "protocolFragment").commitAllowingStateLoss();
            fragments.add(mtpProtocolFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    private MTPSetNickNameFragment mtpSetNickNameFragment;
    /**
     * Opened only from onActCreate: the NICKNAME action passes true and NICKNAME_RET passes false;
     * the flag goes to the fragment as "jump2G".
     */
    public void jumpSetNickNameFragment(boolean jump2G) {
        try{
            mtpSetNickNameFragment = new MTPSetNickNameFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("jump2G",jump2G);
            mtpSetNickNameFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpSetNickNameFragment, "setNickNameFragment").commitAllowingStateLoss();
            fragments.add(mtpSetNickNameFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    @Override
    protected void initData() {
        // Every jump replaces content into rootViewId, so this has to run before any page is
        // chosen; onActCreate calls it before jumping.
        rootViewId = ResUtil.getId("mtp_usercenter_root_layout");
    }

    /**
     * Reports a cancel for a payment left in progress. Trace: for a game pay, back presses call
     * this with false and return early; onActFinish passes true, so if isPaying is still set and
     * the charge-channel page is on top, onBuy(-2) is sent once.
     */
    private void cancelPay(boolean isForce) {
        // A pay already reported (setPaymentCallback clears isPaying) is not reported again.
        if((gamePay && !isForce) || !MtConfig.isPaying){
            return;
        }
        if(fragments.size() > 0){
            // Only a charge-channel page on top counts as an open payment; -2 is the same code
            // onActResult uses for cancel.
            if(fragments.get(fragments.size()-1) instanceof MTPChargeChannelFragment){
                setPaymentCallback(gamePay, -2);
            }
        }
    }

    private int rootViewId;
    @Override
    protected void onActCreate(Bundle savedInstanceState) {
        log.i("usercenterRoot::onCreate");
        // Layout, animation ids, input manager and rootViewId are all set up before the page is
        // chosen, since the jump methods depend on them.
        setContentView(ResUtil.getLayout("mtp_usercenter_root"));
        mContext = this;
        enterAnimId = ResUtil.getAnim("mtp_enter_from_right");
        outAnimId = ResUtil.getAnim("mtp_exit_to_left");
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // gamePay starts false and becomes true only in the pay branch below.
        gamePay = false;
        initView();
        initData();
        initEvent();
        // With no action the main page opens; an action matching none of the branches opens no
        // page.
        if(TextUtils.isEmpty(getIntent().getAction())){
            jumpMainFragment();
        }else {
            String intentAction = getIntent().getAction();
            if(intentAction.equals(Defines.INTENT_ACTION_PAY)){
                gamePay = true;
                // The pay intent is expected to carry a "payInfo" bundle in its extras, which is
                // forwarded as is.
                log.i("prepareToJumpChargeChannelFragment:"+getIntent().getExtras().getBundle("payInfo"));
                // Source 1 and -1 for channel id, amount and original amount; the order details
                // come from the payInfo bundle.
                jumpChargeChannelFragment(false,1,-1,-1,-1,getIntent().getExtras().getBundle("payInfo"));
            }else if(intentAction.equals(Defines.INTENT_ACTION_PROTOCOL)){
                jumpProtocolFragment();
            }else if(intentAction.equals(Defines.INTENT_ACTION_NICKNAME)){
                jumpSetNickNameFragment(true);
            }else if(intentAction.equals(Defines.INTENT_ACTION_NICKNAME_RET)){
                jumpSetNickNameFragment(false);
            }else if(intentAction.equals(Defines.INTENT_ACTION_BIND_PHONE)){
                jumpBindPhoneFragment();
            }else if(intentAction.equals(Defines.INTENT_ACTION_AUTH_REALNAME)){
                jumpAuthRealNameDialogFragment();
            }
        }
    }

    /**
     * Same real-name page with "isDialog" set to true, replaced without animation; it is opened
     * for the AUTH_REALNAME action.
     */
    public void jumpAuthRealNameDialogFragment() {
        try{
            mtpAuthRealNameFragment = new MTPAuthRealNameFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isDialog",true);
            mtpAuthRealNameFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(rootViewId, mtpAuthRealNameFragment, "authRealNameFragment").commitAllowingStateLoss();
            fragments.add(mtpAuthRealNameFragment);
        }catch (Exception e){
            e.printStackTrace();
            HandleException.showWrong(this,e.toString());
        }
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initEvent() {
    }

    @Override
    protected void onActResume() {

    }

    @Override
    protected void onActResumeBefore() {
        super.onActResumeBefore();
        log.i("resume");
        // A result stored in onWxPayBundle is delivered here with request and result codes 0, then
        // cleared so it is not delivered again.
        if(onWxPayBundle != null){
            onActivityResult(0,0, onWxPayBundle);
            onWxPayBundle = null;
        }
    }


    @Override
    protected void onActPause() {

    }

    @Override
    protected void onActFinish() {
        super.onActFinish();
        log.i("finish");
        // Forced so a game pay still open is reported as cancelled. It must run before the list is
        // cleared, since cancelPay checks the top page.
        cancelPay(true);
        fragments.clear();
        // loadingDialog is not declared in this class; it comes from the superclass.
        loadingDialog.dismiss();
    }

    @Override
    public void onActTouchEventBefore(MotionEvent ev) {
        super.onActTouchEventBefore(ev);
        onHideSoftInput(ev);
    }

    /**
     * Returns null when no page has been pushed yet; the cast requires every pushed fragment to
     * extend BaseFragment.
     */
    public BaseFragment getCurrentFragment() {
        if(fragments!=null && fragments.size()>0){
            return (BaseFragment)fragments.get(fragments.size()-1);
        }
        return null;
    }

    /**
     * Called for every touch the activity sees, so any press hides an open keyboard, including
     * presses on an input field.
     */
    public void onHideSoftInput(MotionEvent e) {
        // 点击事件
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                // 隐藏键盘
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
