/*
 * Shows which account is being signed in, runs a short countdown, and then reports a successful
 * login to the SDK callback. The user comes from global config at creation. initData picks the
 * account label from the login type and starts a Timer. Each tick lowers a shared counter on the
 * Timer thread and posts a message to a Handler, which redraws the label on the Handler's thread.
 * When the counter reaches zero, the countdown stops, the global login flags are set, onLogin is
 * called and the host activity is finished. The change-account button stops the countdown and
 * starts a logout instead.
 */
package com.mirenix.zyousdk.passport.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirenix.utils.HandleException;
import com.mirenix.zyousdk.ZYouSDK;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.common.ui.BaseFragment;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.model.GuluUserInfo;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.Timer;
import java.util.TimerTask;

public class MTPAccountLoadingFragment extends BaseFragment {
    private MTPLog log = MTPLog.getInstance();
    /**
     * The countdown value is static, so every instance shares it. Each tick lowers it by one, and
     * it is reset to 4 when the countdown ends or is stopped, so the label shows 3, 2, 1 and then
     * 0.
     */
    private static int count = 4;
    private static final int UPDATE_TEXTVIEW = 0x00;
    /**
     * Created in initData on the thread that runs it. sendMessage drops ticks while this is still
     * null.
     */
    private Handler mHandler = null;
    /**
     * Milliseconds before the first tick. With a 1000 ms period and count at 4, ticks land at
     * about 100, 1100, 2100 and 3100 ms, so the login is reported roughly three seconds after the
     * screen appears.
     */
    private static int delay = 100;
    private static int period = 1000;
    private Timer mTimer;
    private TimerTask mTask;
    private TextView butChangeAccount;
    private TextView tvCurrentAccount;
    private TextView tvLogining;
    private TextView tvGuestTips;
    private MTUserInfo userInfo;
    private GuluUserInfo guluUserInfo;

    @Override
    protected void onFragmentCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        // initData dereferences userInfo and its login type, so a missing user shows up as an
        // exception inside onFragmentCreateView.
        userInfo = MtConfig.mtUserInfo;
        guluUserInfo = MtConfig.guluUserInfo;
    }

    @Override
    protected View onFragmentCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.d("onCreateView");
        View mView = null;
        // Any exception from inflating or wiring the view shows an error and finishes the host
        // activity. The view is still returned if inflation had already succeeded.
        try {
            mView = inflater.inflate(ResUtil.getLayout("mtp_passport_account_loading"), container, false);
            initView(mView);
            initData();
            initEvent();
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(root);
            root.finish();
        }
        return mView;
    }

    @Override
    protected void onFragmentPause() {
        log.d("onPause");
    }

    @Override
    protected void onFragmentResume() {

    }

    @Override
    protected void initData() {
        // The tips start hidden and become visible only in the WeChat, FB and GP branches.
        tvGuestTips.setVisibility(View.INVISIBLE);

        // The login type is compared as a string. Any code not matched below falls through to the
        // guest label.
        if (userInfo.getLt().equals("0")) {
            //显示账号
            String account = userInfo.getAcc();
            tvCurrentAccount.setText(account);
        } else if (userInfo.getLt().equals("6")) {
            //微信
            tvCurrentAccount.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_wxuser_text")));
            tvGuestTips.setVisibility(View.VISIBLE);
        } else if (userInfo.getLt().equals("8")) {
            //FB
            tvCurrentAccount.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_fb_user_text")));
            tvGuestTips.setVisibility(View.VISIBLE);
        } else if (userInfo.getLt().equals("9")) {
            //GP
            tvCurrentAccount.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_gp_user_text")));
            tvGuestTips.setVisibility(View.VISIBLE);
        } else if (userInfo.getLt().equals("5")) {
            //显示昵称
            String nickname = userInfo.getNickname();
            tvCurrentAccount.setText(nickname);
        } else {
            //游客
            tvCurrentAccount.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_aty_current_guest_text")));
            tvGuestTips.setVisibility(View.INVISIBLE);
        }



        // 开启loading倒计时
        startTimer();

        // A Handler made with no arguments binds to the looper of the thread that creates it, so
        // updateTextView runs there and not on the Timer thread. The first tick comes only after
        // the 100 ms delay.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATE_TEXTVIEW: {
                        updateTextView();
                        break;
                    }
                }
            }
        };
    }

    @Override
    protected void initEvent() {
        // Only the change-account button gets a listener here. Its clicks reach onFragmentClick.
        butChangeAccount.setOnClickListener(this);
    }

    @Override
    protected void onFragmentClick(View v) {
        if (v.getId() == ResUtil.getId("but_change_acc")) {
            //退出登录流程
            stopCount();
            MtCore.instance().logout(0);
        }
    }

    private void initView(View mainView) {
        mainView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // 不允许点击阴影区域关闭
        root.setFinishOnTouchOutside(false);
        butChangeAccount = (TextView) mainView.findViewById(ResUtil.getId("but_change_acc"));
        tvCurrentAccount = (TextView) mainView.findViewById(ResUtil.getId("tv_current_acc_val"));
        tvLogining = (TextView) mainView.findViewById(ResUtil.getId("tv_login_ing"));
        tvGuestTips = (TextView) mainView.findViewById(ResUtil.getId("tv_guest_tips"));
    }

    /**
     * 开启定时器
     */
    private void startTimer() {
        // The timer and task are created only when absent. stopCount nulls both because a
        // cancelled Timer or TimerTask cannot be scheduled again.
        if (this.mTimer == null) {
            this.mTimer = new Timer();
        }

        if (this.mTask == null) {
            this.mTask = new TimerTask() {
                public void run() {
                    // Runs on the Timer's background thread, so it only changes the counter and
                    // posts a message. The TextView is touched later on the Handler's thread.
                    count--;
                    log.i("timer::count->" + String.valueOf(count));
                    sendMessage(UPDATE_TEXTVIEW);
                }
            };
        }

        if (this.mTimer != null && this.mTask != null)
            this.mTimer.schedule(mTask, delay, period);
    }

    private void sendMessage(int what) {
        if (this.mHandler != null) {
            // Message.obtain takes a pooled message with its target already set to this handler.
            Message message = Message.obtain(this.mHandler, what);
            this.mHandler.sendMessage(message);
        }
    }

    private void updateTextView() {
        // The label is the login string with the current count appended, for example the string
        // followed by 2 on the second tick.
        tvLogining.setText(root.getString(ResUtil.getString("mtp_passport_account_loading_tv_login_ing_text")) + String.valueOf(count));
        // At zero the counter goes back to 4, the timer is cancelled, and then the login is
        // reported, so no further tick can fire after completion.
        if (count == 0) {
            count = 4;
            stopCount();
            accountLoaded();
        }
    }

    /**
     * 关闭计数器
     */
    private void stopCount() {
        ((MTPPassportRootAty) root).loading = false;
        count = 4;
        // Cancelling and nulling both objects lets a later startTimer build fresh ones.
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }
        if (this.mTask != null) {
            this.mTask.cancel();
            this.mTask = null;
        }
    }

    /**
     * 账号载入完成
     */
    private void accountLoaded() {
        log.i("login::callback->accountLoaded, isShowFloat: " + MtConfig.isShowFloat);
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. Inside, the global flags are set before the SDK callback gets code 0 and the
        // user's lk, and the activity is finished last.
        root.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log.i("登录成功");
                MtConfig.isLogin = true;
                MtConfig.isLogining = false;
                // 回调登录成功
                ZYouSDK._callback.onLogin(0, userInfo.getLk());
                // 结束当前界面
                root.finish();
            }
        });
    }
}
