/*
 * A full-screen dialog fragment for writing a post with a title, a body and a screenshot of the
 * game screen. When the view is built, it starts a screenshot on a background thread. It tries a
 * Unity player message first, then the Cocos2d-x GL view's event queue, and otherwise captures the
 * activity's screen on the UI thread. The picture is kept in the static screenShoot field, which
 * the mosaic editor shares and which is put back into the image view on resume. Sending checks
 * guest status, the title and the picture, then calls MtCore.jump2GRing with hide, post and
 * failure callbacks.
 */
package com.mirenix.zyousdk;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.log.MTPLog;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func0;
import com.mirenix.zyousdk.model.MtConfig;

import java.io.File;
import java.lang.reflect.Method;

public class SharePictureActivity extends DialogFragment {
    /**
     * Set in onCreate and used by static code such as setImageByShotScreenThread and the Cocos
     * runnable to reach the live fragment. It is null until the first onCreate and then holds the
     * most recently created instance.
     */
    public static SharePictureActivity self=null;
    /**
     * Static so the mosaic screen and the screenshot callbacks can read and replace it. Null means
     * no picture is attached, and both send and mosaic then refuse with the same toast.
     */
    protected static Bitmap screenShoot = null;
    private static String imagePath;
    protected MTPLog log;
    private ImageButton closeImageButton=null;
    private ImageView screenImageView = null;
    private ImageView rectangleImageView = null;
    private EditText titleEditText;
    private EditText etPostContent;
    private Dialog _loadingDialog;
    private MTClickListener onCloseClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // Clears the attached picture through the image-close listener before the dialog is
            // dismissed.
            onCloseImageClickListener.onClick(getView());
            dismiss();
        }
    };

    private MTClickListener onRectangleImageViewClickListener=new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            // The placeholder opens the album chooser only when no picture is attached, which the
            // hidden close button signals.
            if (!closeImageButton.isShown()) {
                Intent intent = new Intent(self.getActivity(),
                        AlbumChooseActivity.class);

                startActivity(intent);
            }
        }
    };
    private MTClickListener onSendClickListener = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            log.i("onSendClickListener");
            // The trimmed title goes to checkForm. The check below uses the untrimmed text, so a
            // title of only spaces passes it but then fails checkForm's empty test.
            final String title = titleEditText.getText().toString().trim();
            if(MtCore.instance().isGuest()) {
                midToast(
                        getString(ResUtil.getString("mtp_float_share_errTxt_rule0")), 250);
                return;
            }
            if (titleEditText.getText().toString().equals("")) {
                midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule1")), 250);
                return;
            }
            if (screenShoot==null) {
                midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule2")), 250);
                return;
            }
            if (!checkForm(title))
                return;

            // Shown before the jump. The first callback hides it, the second posts and the third
            // reports failure; an exception thrown by the call itself also ends in postFailure,
            // which hides it.
            _loadingDialog.show();
            try {
                MtCore.instance().jump2GRing(getActivity(), new Func0() {
                    @Override
                    public Object call() {
                        _loadingDialog.hide();
                        return null;
                    }
                }, new Func0() {
                    @Override
                    public Object call() {
                        postTopic();
                        return null;
                    }
                }, new Func0() {
                    @Override
                    public Object call() {
                        postFailure();
                        return null;
                    }
                }, true);
            } catch (Exception e) {
                postFailure();
                log.e(e);
            }
        }
    };

    /**
     * Set by the mosaic button and cleared in onResume, so a second tap before returning from the
     * mosaic screen does nothing.
     */
    protected Boolean isPaintClicked=false;
    private MTClickListener onMosaicClickListener = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            // Guards against repeated taps until this page resumes from the mosaic screen.
            if(isPaintClicked) return;
            isPaintClicked =true;

            log.i("onMosaicClickListener");
            if (screenShoot==null) {
                midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule2")), 250);
                // Reset here because no screen is opened, so onResume would not run to clear it
                // and the button would stay locked.
                isPaintClicked = false;
                return;
            }
            // The bitmap reaches the mosaic screen through a static field on ScreenShootActivity,
            // not through intent extras.
            ScreenShootActivity.screenshoot =screenShoot;
            v.getContext().startActivity(new Intent(v.getContext(), ScreenShootActivity.class));
        }
    };
    private MTClickListener onCloseImageClickListener = new MTClickListener() {

        @Override
        public void onMTClick(View v) {
            // Posted to the image view's queue so the UI changes run on the main thread after the
            // current event. Clearing the static bitmap makes send and mosaic refuse until a new
            // picture is set.
            screenImageView.post(new Runnable() {
                @Override
                public void run() {
                    log.i("onCloseImageClickListener");
                    screenShoot = null;
                    closeImageButton.setVisibility(View.INVISIBLE);
                    rectangleImageView.setVisibility(View.VISIBLE);
                    screenImageView.setImageResource(ResUtil.getDrawable("tupian"));
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            setStyle(DialogFragment.STYLE_NO_TITLE,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            self=this;

            log = MTPLog.getInstance();

            // Created once per fragment and reused by show and hide in the send flow and
            // postFailure.
            _loadingDialog = LoadingDialog.createLoadingDialog(getActivity());

        } catch (Exception e) {
            // Any setup failure shows the error and finishes the host activity. The inner try
            // covers cases where that call itself throws, for example when getActivity returns
            // null.
            HandleException.showWrong(getActivity(), e.toString());
            e.printStackTrace();
            try {
                getActivity().finish();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            Context context = inflater.getContext();
            // Must run before any ResUtil lookup, because every layout, id, string and colour
            // below is resolved by name.
            ResUtil.init(context);
            View view = inflater.inflate(ResUtil.getLayout("mtp_float_create_post"), container);

            /**
             * title
             */
            TextView tv_title = new TextView(context);
            tv_title.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            tv_title.setTextColor(getResources().getColor(
                    ResUtil.getColor("container_title")));
            // The dimension resource is read in pixels, converted by Utils.px2dip, and that number
            // is applied as an SP text size.
            tv_title.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    Utils.px2dip(context, getResources().getDimension(
                            ResUtil.getDimen("mtp_text_container_title_normal"))));

            tv_title.setText(getString(ResUtil.getString("mtp_content_title_user_center_post")));

            RelativeLayout rl_format = (RelativeLayout) view.findViewById(ResUtil.getId("rl_title_center"));
            rl_format.addView(tv_title);

            TextView operateTextView = (TextView)view.findViewById(ResUtil.getId("tv_operate"));
            etPostContent = (EditText)view.findViewById(ResUtil.getId("sendEditText"));
            titleEditText = (EditText)view.findViewById(ResUtil.getId("titleEditText"));
            closeImageButton = (ImageButton)view.findViewById(ResUtil.getId("closeImageButton"));
            screenImageView=(ImageView) view.findViewById(ResUtil.getId("screenImageView"));
            rectangleImageView=(ImageView) view.findViewById(ResUtil.getId("rectangleImageView"));

            view.findViewById(ResUtil.getId("but_back")).setOnClickListener(onCloseClickListener);
            // The but_close view is wired to the send listener and but_back to close, as the ids
            // stand.
            view.findViewById(ResUtil.getId("but_close")).setOnClickListener(onSendClickListener);
            view.findViewById(ResUtil.getId("but_mosaic")).setOnClickListener(onMosaicClickListener);

            closeImageButton.setOnClickListener(onCloseImageClickListener);
            rectangleImageView.setOnClickListener(onRectangleImageViewClickListener);


            // The dialog starts with no picture: the close button is hidden and the placeholder
            // stays visible until setScreenshot runs.
            closeImageButton.setVisibility(View.INVISIBLE);
            view.findViewById(ResUtil.getId("iv_close")).setVisibility(View.GONE);
            operateTextView.setVisibility(View.VISIBLE);
            operateTextView.setText(getString(ResUtil.getString("mtp_user_center_button_text_post")));

            // Started only after every view is bound, because the capture paths end by writing
            // into screenImageView.
            startScreenShot();

            return view;

        } catch (Exception e) {
            HandleException.showWrong(getActivity(), e.toString());
            e.printStackTrace();
            try {
                getActivity().finish();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i("tag", "onHiddenChanged:"+hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        ZYouSDK.getInstance().onResume(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        ZYouSDK.getInstance().onPause(getActivity());
        isPaintClicked = false;
        // Re-syncs the views from the static bitmap, which may have been replaced by the mosaic
        // screen while this fragment was paused.
        rectangleImageView.setVisibility(screenShoot!=null ? View.INVISIBLE:View.VISIBLE);
        if (screenShoot!=null) {
            screenImageView.setImageBitmap(screenShoot);
        }
    }
    /**
     * 检查表单
     *
     * @param title
     * @return
     */
    private boolean checkForm(String title) {
        if (TextUtils.isEmpty(title)) {
            midToast(getString(ResUtil.getString("tips_post_title_valid_text_not_null")), 250);
            return false;
        }

        log.i("title length: " + Utils.getWordCount(title));
        // Titles with a Utils.getWordCount result under 4 are rejected. For example, a count of 3
        // shows the limit toast and returns false.
        if (Utils.getWordCount(title) < 4) {
            midToast(getString(ResUtil.getString("tips_post_title_valid_text_limit")), 250);
            return false;
        }

        return true;
    }



    private void postTopic() {
    }



    private void postFailure() {
        _loadingDialog.hide();
        // Uses a vertical offset of 0, so this toast appears at the centre, while the validation
        // toasts sit 250 pixels lower.
        midToast(getString(ResUtil.getString("mtp_float_share_errTxt_rule3")), 0);
    }

    private void postSuccess() {
        _loadingDialog.hide();
        try {

            MtCore.instance().getGRing(getActivity(),MtConfig.forumId);

        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(getActivity(), e.toString());
        }

    }

    /**
     * Shows a short toast centred and shifted down by yOffset pixels. Any exception, such as one
     * raised when the fragment has no activity, is printed and ignored.
     */
    void midToast(String text, int yOffset){
        try{
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, yOffset);
            toast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Updates the static path and bitmap, then swaps the placeholder for the image and shows the
     * close button. It touches views, so callers run it on the UI thread.
     */
    public void setScreenshot(Bitmap image,String imagefile) {
        imagePath=imagefile;
        screenShoot = image;
        screenImageView.setImageBitmap(image);
        screenImageView.setVisibility(View.VISIBLE);
        closeImageButton.setVisibility(View.VISIBLE);
        rectangleImageView.setVisibility(View.INVISIBLE);
        closeImageButton.setClickable(true);
    }

    /**
     * Returns null when the file does not exist or reading it throws; otherwise it returns
     * whatever BitmapFactory.decodeFile yields.
     */
    private Bitmap getDiskBitmap(String pathString)
    {
        Bitmap bitmap = null;
        try
        {
            File file = new File(pathString);
            if(file.exists())
            {
                bitmap = BitmapFactory.decodeFile(pathString);
            }
        } catch (Exception e)
        {
        }

        return bitmap;
    }

    private void startScreenShot() {
        // Only starts the capture. No image is returned here; each engine path is tried by
        // reflection, and a missing class or method falls through to the next path.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Calls the static UnityPlayer.UnitySendMessage with the game object name
                    // MtScreenShoot, the method name doScreenShoot and an empty argument.
                    Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage", String.class, String.class, String.class)
                            .invoke(null, "MtScreenShoot", "doScreenShoot", "");
                } catch (Throwable tr) {
                    log.e(tr);
                    try {
                        Class<?> cocosClazz=Class.forName("org.cocos2dx.lib.Cocos2dxGLSurfaceView");
                        // Gets the Cocos2d-x view singleton and queues the capture on its GL
                        // thread, so ScreenShootListener runs on the thread that owns the GL
                        // context.
                        Object cocos2dxGLSurfaceView=cocosClazz.getDeclaredMethod("getInstance").invoke(null);
                        Method queueEventMethod=cocosClazz.getMethod("queueEvent",Runnable.class);
                        queueEventMethod.invoke(cocos2dxGLSurfaceView,new Runnable() {
                            @Override
                            public void run() {
                                ScreenShootListener.doScreenShoot(self.getActivity());
                            }
                        });
                    }catch (Throwable ex){
                        log.e(ex);
                        // Last fallback: captures the activity's screen on the UI thread and sends
                        // the result through the same static setter as the other paths.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setImageByShotScreenThread(Utils.takeScreenShot(getActivity()));
                            }
                        });
                    }
                }

            }
        }).start();
    }

    public static void setImageByShotScreenThread(final Bitmap bitmap) {
        // Does nothing when no fragment has been created or the capture returned null.
        if(self!=null&&bitmap!=null){
            self.screenImageView.post(new Runnable() {
                @Override
                public void run() {
                    int picSize=bitmap.getHeight()*bitmap.getWidth();
                    MtCore.log.i("picSize ="+picSize);
                    // Picks a scale that brings the area to about one million pixels when applied
                    // to both sides. For example, 2000×1000 gives 2,000,000, so scaler ≈ 0.707
                    // (about 1414×707); 500×500 gives 2.0, which enlarges.
                    float scaler=(float)Math.sqrt(1000000f/(picSize));
                    Bitmap image=Utils.BitmapChange(bitmap,scaler);
                    // Saves to the gallery first because setScreenshot reads MosaicView.savedPath
                    // as the image path right after.
                    MosaicView.saveImageToGallery(self.getActivity(), image);
                    self.setScreenshot(image,MosaicView.savedPath);
                }
            });
        }
    }

}
