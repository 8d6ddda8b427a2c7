/*
 * Shows the current guest account name and password in a centred fullscreen dialog, then hands
 * over to MTPWelcomeDialog. onCreate fills the two fields from the shared MtConfig.mtUserInfo and
 * starts a Timer. The Timer's background task lowers the static count and posts COMPLETE to
 * mHandler, so loginFin runs on the main thread. On the first tick, if the account is flagged new,
 * loginFin draws the dialog window into a bitmap and saves it through saveImageToGallery. On the
 * third tick it stops the timer, shows the welcome dialog and dismisses itself.
 */
package com.mirenix.zyousdk.passport.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.model.MTUserInfo;
import com.mirenix.zyousdk.model.MtConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MTPGuestShowDialog extends Dialog {
    /**
     * Both storage permissions are requested together in saveImageToGallery when the write
     * permission is not granted.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };
    static String TAG = "guestshow";
    private MTUserInfo userInfo;
    private Context context;

    private boolean touchOutside = false;
    private TextView etAccount,etPwd;

    private final static int COMPLETE = 0;
    private Handler mHandler = null;
    /**
     * Static, so the countdown is shared by every instance, and stopCount puts it back to 3 for
     * the next dialog. With delay 100 ms and period 500 ms the ticks land near 100, 600 and 1100
     * ms, leaving count at 2, 1 and 0.
     */
    private static int count = 3;
    private static int delay = 100;
    private static int period = 500;
    private Timer mTimer;
    private TimerTask mTask;

    /**
     * The msg argument is not stored; the shown data comes from MtConfig.mtUserInfo as read here
     * at construction.
     */
    public MTPGuestShowDialog(Context context,String msg) {
        super(context, ResUtil.getStyle(context, "mtp_dialog_style_welcome"));
        this.context=context;
        this.userInfo = MtConfig.mtUserInfo;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags are set before super.onCreate and setContentView, so the fullscreen flag is
        // in place when the window is first laid out.
        applyCompat();
        super.onCreate(savedInstanceState);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);// 可自定义具体位置显示
        params.y = 20;
        dialogWindow.setAttributes(params);
        dialogWindow.setWindowAnimations(ResUtil.getStyle(context, "dialogWindowAnim"));

        // 得到加载view
        LayoutInflater inflater = LayoutInflater.from(context);
        // 加载布局
        View view = inflater.inflate(ResUtil.getLayout(context, "mtp_passport_guest_show"), null);
        setContentView(view);
        setCanceledOnTouchOutside(touchOutside);
        etAccount = view.findViewById(ResUtil.getId(context, "et_account"));
        etPwd = view.findViewById(ResUtil.getId(context, "et_pwd"));

        // The timer starts before mHandler is assigned; sendMessage skips posting while mHandler
        // is null, but the tick still lowers count.
        setAccName();
        startTimer();

        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == COMPLETE) {
                    loginFin();
                }
            }
        };
    }
    private void setAccName(){
        MtCore.log.d("Guest show::lt:" + userInfo.getLt());
        // The fields are filled only when lt is "5"; any other value dismisses the dialog at once.
        if (userInfo.getLt().equals("5")) {
            String uid = userInfo.getNickname();
            etAccount.setText(uid);
            etPwd.setText(userInfo.getYkloginpwd());
        }else{
            this.dismiss();
        }
    }
    private void applyCompat() {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    /**
     * 开启定时器
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }
        if (mTask == null) {
            // Runs on the Timer's background thread, so it only changes the counter and posts a
            // message, leaving UI work to mHandler.
            mTask = new TimerTask() {
                public void run() {
                    count--;
                    MtCore.log.i("timer::count->" + String.valueOf(count));
                    sendMessage(COMPLETE);
                }
            };
        }
        // A TimerTask can be scheduled only once, which is why stopCount nulls mTask so that a
        // later start builds a new one.
        if (mTimer != null && mTask != null)
            mTimer.schedule(mTask, delay, period);
    }
    /**
     * 停止定时器
     */
    private void stopCount() {
        // Resetting the static count matters because loginFin tests for exactly 2 and 0. A later
        // dialog that started below 3 could miss both steps.
        count = 3;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }
    /**
     * The welcome dialog gets an empty content string, so it shows the text its own setAccName
     * builds.
     */
    private void accountLoaded() {
        MTPWelcomeDialog mtpWelcomeDialog = new MTPWelcomeDialog(context, "");
        mtpWelcomeDialog.show();
        this.dismiss();
    }
    /**
     * 处理登录
     */
    private void loginFin() {
        // The comparisons are exact: count 2 triggers the screenshot, 0 the handover, and 1 does
        // nothing.
        if (count == 0) {
            count = 3;
            stopCount();
            accountLoaded();
            return;
        }
        if (count == 2) {
            // 新游客账号：截取弹窗画面保存到相册
            if (userInfo.isYknew()) {
                // The decor view covers the whole dialog window, so the saved image shows the
                // account and password as displayed.
                View dView = getWindow().getDecorView();

                Bitmap bmp = Bitmap.createBitmap(dView.getWidth(),
                        dView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                dView.draw(canvas);
                boolean isSaved = saveImageToGallery(context, bmp);
                if (isSaved) {
                    Toast.makeText(context,"账号已截图保存", 0).show();
                }
            }
        }
    }


    /**
     * 发送消息
     * @param messageType
     */
    private void sendMessage(int messageType) {
        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, messageType);
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Asks for storage permission if it is missing but does not wait for the answer; the write is
     * tried either way. A non-Activity context makes the cast throw, which is caught and printed.
     * Failure to create the folder or to write the file returns false.
     */
    public boolean saveImageToGallery(Context context,Bitmap bmp) {
        try {
            if (ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                ActivityCompat.requestPermissions((Activity) context, PERMISSIONS_STORAGE, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Files go into a ScreenShoot folder under MtCore's root directory, named by the current
        // time in milliseconds plus ".PNG".
        File appDir = new File(MtCore.instance().getRootDir(), "ScreenShoot");
        if (!appDir.exists()) {
            if (!appDir.mkdirs()) {
                Log.i(TAG, "create dir failure. path: " + appDir.getPath());
                return false;
            }
        }
        String fileName = String.valueOf(System.currentTimeMillis()) + ".PNG";
        File file = new File(appDir, fileName);
        try {

            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            // Clearing the new-guest flag only after a successful write keeps the screenshot from
            // being taken again for the same user.
            userInfo.setYknew(false);
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        // Asks the media scanner to index the new file so it can appear in the gallery.
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                Uri.parse("file://" + file.getAbsolutePath())));
        return true;
    }


}
