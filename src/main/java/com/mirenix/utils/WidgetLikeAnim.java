/*
 * Shows a short like animation in a panel window laid over a host view, then removes the window.
 * show runs init, which sizes the panel to 1.5 times the view and centers it on the view, then
 * adds the panel and starts a chain of three animations: a scale pulse, a curved upward drift of
 * the whole window, and a four-frame image sequence. Each stage starts the next from its end
 * callback. All stages share mParams, mWindowManager and the base position mX/mY that init sets.
 */
package com.mirenix.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mirenix.zyousdk.common.ResUtil;

public class WidgetLikeAnim {

    /**
     * Base window position set by init; the drift adds its offsets to these rather than to the
     * moving mParams.x/y, so the path is always measured from the starting point.
     */
    private int mX;
    private int mY;


    /** toast的显示位置 */
    private int mGravity;

    private ImageView mToastView;

    private WindowManager mWindowManager;

    /**
     * One params object is reused by every show: init overwrites its size and position, and each
     * drift frame changes its x and y.
     */
    private final WindowManager.LayoutParams mParams = new WindowManager.LayoutParams();

    private void init(Context context,View mView) {


        // 基本配置
        int[] mLoc=new int[2];

        // A quarter of the view's size on each side: the window is 1.5 times the view, so shifting
        // it left and up by this amount centers it. Example: a 100x80 view gives offsets 25 and 20
        // and a 150x120 window.
        double offsety = (mView.getHeight()) * 0.25f;
        double offsetx = (mView.getWidth()) *0.25f;

        mView.getLocationOnScreen( mLoc  );

        // Subtracting the status bar height turns the screen y into a y measured from below the
        // status bar; when getStatusBarHeight finds no such dimension it returns 0 and no
        // correction is made.
        mY = mLoc[1 ] - getStatusBarHeight( context )  -(int)offsety;
        mX = mLoc [0 ] - (int ) offsetx;
        mGravity = Gravity.LEFT|Gravity.TOP;

        // 构建 ToastView
        mToastView = (ImageView)((LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate
                (ResUtil.getLayout("widget_like"),  null);

        // Padding equal to the offsets keeps the image's content area the size of the host view,
        // so the 1.5 scale pulse still fits inside the window.
        mToastView.setPadding( (int) offsetx,(int) offsety,(int) offsetx,(int) offsety );
        // 配置 LayoutParams
        mParams.height = (int)((mView.getHeight()*1.5));
        mParams.width = (int)(mView.getWidth()*1.5);
        mParams.format = PixelFormat.TRANSLUCENT;
        // A panel over the view's own window (the platform refuses TYPE_TOAST to current apps);
        // not focusable and not touchable means the overlay never takes input away from the views
        // under it.
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        // The panel type needs the host view's window token; if the view is not attached the token
        // is null, addView fails with an exception, and show catches it.
        mParams.token = mView.getWindowToken();
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mParams.packageName = context.getApplicationContext().getPackageName();
        mParams.gravity = mGravity;
        mParams.x = mX;
        mParams.y = mY;

        // 获取 WindowManager
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

    }

    /**
     * Throwables raised while building, adding or starting the animation are printed and dropped,
     * so the caller is not interrupted; errors inside later animation callbacks fall outside this
     * try.
     */
    public void show(View mView, Context context){
        try {
            init(context,mView);
            mWindowManager.addView(mToastView, mParams);

            playAnim( context,mView );

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void playAnim(Context context,View view){
        // Each chain keeps the window it added, so a second show removes only its own.
        final ImageView toast = mToastView;

        blowupAnim(toast, new OnAnimOverListener() {
            @Override
            public void onOver() {
                flutterAnim(toast, new OnAnimOverListener() {
                    @Override
                    public void onOver() {
                        // Restores full opacity before the frame sequence; resetView runs only
                        // after the last stage, so the window stays for the whole chain of about
                        // two seconds (500 + 1000 + 500 ms).
                        toast.setAlpha( 1.0f );
                        playImgsAnim(toast, new OnAnimOverListener() {
                            @Override
                            public void onOver() {
                                resetView( toast,context );
                            }
                        } );
                    }
                },context);
            }
        });

    }

    /**
     * Current Bezier offset from the base position, reset to zero when a drift starts and
     * rewritten on every drift frame.
     */
    float x = 0, y = 0;

    private class RPoint {
        float mX = 0f;
        float mY = 0f;
    }

    /**
     * Moves the whole window along a cubic Bezier relative to its base position over one second.
     * The start point is the origin and the other points scale with the overlay's size, pulling
     * the path right, then left, while it rises to an end half a width right and 3.8 heights up.
     * Example: a 150x120 overlay gives controls (225,-180) and (-375,-276) and end (75,-456); at t
     * = 0.5 the offset is (-46.875,-228).
     */
    private void flutterAnim(View view, final OnAnimOverListener listener, final Context context) {


        x = 0f;
        y = 0f;
        final RPoint startPoint = new RPoint();
        startPoint.mX = x;
        startPoint.mY = y;
        final RPoint controlPoint1 = new RPoint();
        controlPoint1.mX = view.getWidth() * 1.5f;
        controlPoint1.mY = view.getHeight() * -1.5f;

        final RPoint controlPoint2 = new RPoint();
        controlPoint2.mX = view.getWidth() * -2.5f;
        controlPoint2.mY = view.getHeight() * -2.3f;
        final RPoint endPoint = new RPoint();
        endPoint.mX = view.getWidth() * 0.5f;
        endPoint.mY = view.getHeight() * -3.8f;

        ObjectAnimator animator = new ObjectAnimator();
        // No property name is given; the 0 to 1 values are used only by the update listener, which
        // evaluates the curve.
        animator.setTarget( 11 );
        animator.setFloatValues( 0f, 1f );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float oneMinusT = 1.0f - t;//1-t
                // Cubic Bezier weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2 and t^3, applied to each
                // axis separately.
                x = oneMinusT * oneMinusT * oneMinusT * startPoint.mX + 3.0f * (oneMinusT * oneMinusT) * t * controlPoint1.mX + 3.0f * oneMinusT * t * t * controlPoint2.mX + t * t * t * endPoint.mX;
                y = oneMinusT * oneMinusT * oneMinusT * startPoint.mY + 3.0f * (oneMinusT * oneMinusT) * t * controlPoint1.mY + 3.0f * oneMinusT * t * t * controlPoint2.mY + t * t * t * endPoint.mY;
                Log.i( "tag", "onAnimationUpdate:X:" + x + ",,,y:" + y );
                // Offsets go onto mX/mY from init, not onto the current params, so each frame
                // places the window absolutely and rounding does not accumulate; the int casts
                // truncate toward zero.
                mParams.x = (int)(mX+x);
                mParams.y = (int)(mY+y);
                mWindowManager.updateViewLayout(view, mParams);

            }
        } );
        animator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A null listener ends the chain here; otherwise the next stage starts from this
                // end callback.
                if (listener==null)
                    return;
                listener.onOver();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        } );
        animator.setDuration( 1000 );
        animator.start();
    }

    /**
     * Scales the overlay image up to 1.5 and back to 1 over half a second without moving the
     * window; the padding from init leaves room for the larger image.
     */
    private void blowupAnim(final View view, final OnAnimOverListener listener) {

        ObjectAnimator animator = new ObjectAnimator();
        animator.setFloatValues( 1.f, 1.5f, 1.f );
        animator.setDuration( 500 );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                view.setScaleX( value );
                view.setScaleY( value );
            }
        } );
        animator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener==null)
                    return;
                listener.onOver();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        } );
        animator.setTarget( 44 );
        animator.start();

    }

    /**
     * Frame resource ids looked up by name through ResUtil when the instance is created;
     * playImgsAnim shows them in order 0 to 3.
     */
    int[] images = {
            ResUtil.getDrawable("bao_1"),
            ResUtil.getDrawable("bao_2"),
            ResUtil.getDrawable("bao_3"),
            ResUtil.getDrawable("bao_4")
    };

    /**
     * Frame index tracking, so setImageResource is called only when the truncated value moves to a
     * new index.
     */
    int lastValue = 0, currentValue = 0;

    private void playImgsAnim(final ImageView view, final OnAnimOverListener listener) {

        ObjectAnimator animator = new ObjectAnimator();
        // Values 0 to 3.5 truncate to indexes 0 to 3, one per frame; ending below 4 keeps
        // images[currentValue] inside the four-entry array. Example: a value of 2.7 shows
        // images[2].
        animator.setFloatValues( 0f, 3.5f );
        animator.setDuration( 500 );
        // -1 differs from the first index 0, so the first update always sets a frame.
        lastValue = -1;
        currentValue = 0;
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                currentValue = (int) value;
                if (currentValue != lastValue) {
                    view.setImageResource( images[currentValue] );
                    lastValue = currentValue;
                }

            }
        } );
        animator.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener==null)
                    return;
                listener.onOver();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        } );

        animator.setTarget( 55 );
        animator.start();


    }

    private void resetView(View view, Context context) {
        // Removes the overlay synchronously, ending the chain; the view passed in is the window
        // this chain added.
        mWindowManager.removeViewImmediate(view);

    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; getIdentifier gives 0 when it
     * does not exist, and 0 is returned then.
     */
    public int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
        if(identifier > 0) {
            int height = resources.getDimensionPixelSize(identifier);
            return height;
        } else {
            return 0;
        }
    }

    /**
     * Callback each stage calls from its animator's end to start the next stage.
     */
    public interface OnAnimOverListener {
        void onOver();
    }

}
