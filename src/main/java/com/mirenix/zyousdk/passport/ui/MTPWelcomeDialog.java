/*
 * Shows a top-centred banner naming the logged-in account and reports the login through
 * ZYouSDK._callback. onCreate builds the view and calls setAccName, which picks the account text
 * and button label from the lt value of MtConfig.mtUserInfo. It then wires the button to open the
 * user centre, starts a one-second Timer and calls accountLoaded. Because of that order, the login
 * callback fires as soon as the dialog is created, not when it closes. The Timer's background task
 * lowers the static count and posts COMPLETE to mHandler, and after four ticks loginFin dismisses
 * the dialog.
 */
package com.mirenix.zyousdk.passport.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.ZYouSDKCallback;
import com.mirenix.zyousdk.model.GuluUserInfo;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;

import java.util.Timer;
import java.util.TimerTask;

/***
 * @Description: 通行证登陆成功提示界面
 */
public class MTPWelcomeDialog extends Dialog {
    // 监听容器
    private ClickListenerInterface clickListenerInterface;
    // 组件列表
    private TextView tvContent, btnConfirm;
    private Context context;
    private String content;
    private MTUserInfo userInfo;
    private GuluUserInfo guluUserInfo;
    private String butValue;
    private boolean touchOutside = false;
    private final static int COMPLETE = 0;
    private Handler mHandler = null;
    /**
     * Static and shared by all instances; stopCount restores it to 4. With delay 100 ms and period
     * 1000 ms, ticks come near 100, 1100, 2100 and 3100 ms, so the banner closes about 3.1 s after
     * it starts.
     */
    private static int count = 4;
    private static int delay = 100;
    private static int period = 1000;
    private Timer mTimer;
    private TimerTask mTask;

    /**
     * @param context  上下文
     * @param content  显示的内容
     */
    public MTPWelcomeDialog(Context context, String content) {
        super(context, ResUtil.getStyle(context, "mtp_dialog_style_welcome"));
        this.context = context;
        this.content = content;
        this.userInfo = MtConfig.mtUserInfo;
        this.guluUserInfo = MtConfig.guluUserInfo;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyCompat();
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        //dialogWindow 的gravity改为顶部居中
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);// 可自定义具体位置显示
        // Moves the banner 20 pixels down from the top edge chosen by the gravity above.
        params.y = 20;
        dialogWindow.setAttributes(params);
        dialogWindow.setWindowAnimations(ResUtil.getStyle(context, "dialogWindowAnim"));

        // 得到加载view
        LayoutInflater inflater = LayoutInflater.from(context);
        // 加载布局
        View view = inflater.inflate(ResUtil.getLayout(context, "mtp_passport_account_loading"), null);
        setContentView(view);
        setCanceledOnTouchOutside(touchOutside);

        // tv 初始化
        tvContent = (TextView) view.findViewById(ResUtil.getId(context, "tv_current_acc_val"));

        btnConfirm = (TextView) view.findViewById(ResUtil.getId(context, "but_change_acc"));

        // setAccName runs first; a non-empty content from the constructor then replaces the
        // account text it set.
        setAccName();

        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        }
        if (!TextUtils.isEmpty(butValue)) {
            btnConfirm.setText(butValue);
        }

        btnConfirm.setOnClickListener(new clickListener());
        startTimer();

        /**
         * 回调处理的函数
         */
         mHandler = new Handler() {
            public void handleMessage(Message msg) {
                //计数结束后关闭弹窗
                if (msg.what == COMPLETE) {
                    loginFin();
                }
            }
        };
        // Runs right after startTimer, so the login state and callback do not wait for the banner
        // to close.
        accountLoaded();
    }

    private void setAccName(){
        MtCore.log.d("welcome::lt:" + userInfo.getLt());
        // For lt "0" the account name is rewritten. For example, "yk_TU12" becomes "Guest_TU12"
        // and then "Guest_Guest_12" with no third-party bindings, or "Guest_User_12" with
        // bindings.
        if (userInfo.getLt().equals("0")) {
            String uid = userInfo.getAcc().replace("yk_","Guest_");
            // A non-empty third-party binding list switches the TU replacement from "Guest_" to
            // "User_".
            if(MtConfig.mtUserInfo!=null && MtConfig.mtUserInfo.getThirdBindInfo().size()>0){
                uid = uid.replace("TU", "User_");
            }else {
                uid = uid.replace("TU", "Guest_");
            }
            tvContent.setText(uid);
        } else if (userInfo.getLt().equals("6")) {
            tvContent.setText(context.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_wxuser_text")));
            btnConfirm.setText(context.getString(ResUtil.getString("loading_bind_acc_text")));
        } else if (userInfo.getLt().equals("8")) {
            // For lt "8" and "9" the uid is appended after a space and the button is hidden, so
            // the user-centre shortcut cannot be used.
            tvContent.setText(context.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_fb_user_text")) + " " + userInfo.getUid());
            btnConfirm.setText(context.getString(ResUtil.getString("loading_bind_acc_text")));
            btnConfirm.setVisibility(View.GONE);
        } else if (userInfo.getLt().equals("9")) {
            tvContent.setText(context.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_gp_user_text")) + " " + userInfo.getUid());
            btnConfirm.setText(context.getString(ResUtil.getString("loading_bind_acc_text")));
            btnConfirm.setVisibility(View.GONE);
        } else if (userInfo.getLt().equals("5")) {
            String uid = userInfo.getNickname();
            uid = uid.replace("yk_","Guest_");
            tvContent.setText(uid);
        }
       else if (userInfo.getLt().equals("7")|| userInfo.getLt().equals("10")){
            String uid = userInfo.getNickname();
           uid = uid.replace("yk_","Guest_");
            if(MtConfig.mtUserInfo!=null && MtConfig.mtUserInfo.getThirdBindInfo().size()>0){
                uid = uid.replace("TU", "User_");
            }else {
                uid = uid.replace("TU", "Guest_");
            }
            tvContent.setText(uid);
        }
        else {
            tvContent.setText(context.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_guest_text")));
            btnConfirm.setText(context.getString(ResUtil.getString("loading_bind_acc_text")));
        }
    }

    /**
     * 点击事件监听处理回调接口
     */
    private class clickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (v == btnConfirm) {
                    dismiss();
                    // The cast to Activity throws if the dialog was built with a non-Activity
                    // context; the catch below reports the error through HandleException using the
                    // owner activity.
                    MtCore.instance().showUserCenter((Activity) context);
                }
            }catch (Exception e) {
                e.printStackTrace();
                HandleException.showWrong(getOwnerActivity(), e.toString());
            }
        }
    }






    public void setClickListener(ClickListenerInterface clickListenerInterface) {
        this.clickListenerInterface = clickListenerInterface;
    }

    public interface ClickListenerInterface {
        void doConfirm();
    }

    private void applyCompat() {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        // On API 19 and above the window goes fullscreen. This runs before super.onCreate so the
        // flag is set before any content.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    /**
     * 开启定时器
     */
    private void startTimer() {
        // Reuses an existing Timer or task. After stopCount has nulled them, a new pair is built,
        // since a cancelled TimerTask cannot be scheduled again.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            mTask = new TimerTask() {
                public void run() {
                    // Runs on the Timer thread; only the counter changes here, and the UI step is
                    // handed to mHandler on the main thread.
                    count--;
                    MtCore.log.i("timer::count->" + String.valueOf(count));
                    sendMessage(COMPLETE);
                }
            };
        }
        if (mTimer != null && mTask != null)
            mTimer.schedule(mTask, delay, period);
    }
    /**
     * 停止定时器
     */
    private void stopCount() {
        // Cancels both objects and resets the shared count, so the next banner counts down from 4
        // again.
        count = 4;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }
    private void accountLoaded() {
        MtCore.log.i("login::callback->accountLoaded, isShowFloat: " + MtConfig.isShowFloat);
        // Marks the session as logged in and no longer logging in before onLogin is called with
        // code 0 and the user's lk value.
        MtConfig.isLogin = true;
        MtConfig.isLogining = false;
        ZYouSDKCallback callback = ZYouSDK._callback;
        callback.onLogin(0, MtConfig.mtUserInfo.getLk());
    }
    /**
     * 处理登录
     */
    private void loginFin() {
        // Uses <= 0, so a count that has already gone below zero still closes the dialog; earlier
        // ticks do nothing.
        if (count <=0) {
            count = 4;
            stopCount();
            MTPWelcomeDialog.this.dismiss();
            return;
        }
    }
    /**
     * 发送消息
     * @param messageType
     */
    private void sendMessage(int messageType) {
        // Nothing is posted until mHandler exists. Since startTimer runs before the handler is
        // assigned, an earlier tick is dropped but its decrement stays.
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, messageType);
            mHandler.sendMessage(msg);
        }
    }

}
