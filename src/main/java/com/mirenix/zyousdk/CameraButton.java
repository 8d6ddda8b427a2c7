/*
 * Builds a floating, draggable button placed straight into an activity's content view, plus two
 * strip images and a row of sub-buttons that it lays out itself through margins. A touch-down
 * records the grip offset and time, and a drag moves the button and collapses the row. A release
 * snaps the button to the nearer side edge, clamps it vertically, shrinks it and slides the row
 * out; a release on it while the row is open calls MtCore instead. The fields left and top carry
 * the position between these steps. Making the button visible starts a background countdown that
 * swaps its background after a few idle seconds.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.core.MtCore;

import java.util.ArrayList;
import java.util.List;

public class CameraButton extends ImageButton implements View.OnTouchListener, View.OnClickListener,
        Animation.AnimationListener {
    /**
     * Pixel margins of the button inside the window's visible frame. Every layout method and
     * InLeft read left and top, while right and bottom are recomputed alongside them whenever the
     * button is placed or dragged.
     */
    private int left, top, right, bottom;
    /**
     * System.nanoTime() taken on ACTION_DOWN and used on ACTION_UP to measure how long the press
     * lasted.
     */
    private long st;
    /**
     * True while the 70 ms snap animation started in onTouch runs; onTouch drops touches during
     * that time.
     */
    private boolean isAnimation = false;
    private Activity activity;
    private List<ImageButton> subButtons;
    private ImageView outsideBox, middleBox;
    private boolean clickable = true;
    private boolean isFirstClick = false;
    /**
     * Default background set in init. ACTION_DOWN compares against it, and the countdown replaces
     * it with bgLeft or bgRight depending on the side.
     */
    private Drawable bg;
    private Drawable bgLeft;
    private Drawable bgRight;
    /**
     * Seconds left in the idle countdown. Each placement, drag, release and collapse resets it to
     * WAIT_TIME, and the polling thread started in setVisibility decrements it.
     */
    private float delt = 0;
    private boolean isSubButtonShown = false;


    /**
     * Sizes in dp, each converted with Utils.dip2px before use: sub-buttons, the large resting
     * button, the strip height and the shrunken button.
     */
    protected final static int SUBBTN_SIZE = 34;
    protected final static int GACHA_SIZE = 61;
    protected final static int BOX_SIZE = 43;
    protected final static int SIZE = 42;
    /**
     * INNER_SIZE dp pulls the strips back toward the button; SHOW_BUTTON_DURATION is in
     * milliseconds and WAIT_TIME in seconds.
     */
    private final static int INNER_SIZE = 8;
    private final static int SHOW_BUTTON_DURATION = 200;
    private final static float WAIT_TIME = 3;

    /**
     * The context must be an Activity, since init adds views to that activity's content; any other
     * context makes the cast throw ClassCastException.
     */
    public CameraButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((Activity) context);
    }

    public CameraButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity) context);
    }

    public CameraButton(Context context) {
        super(context);
        init((Activity) context);
    }
    /**
     * Only stores the top-left margin. Nothing moves until a later call that reads left and top,
     * such as ToBig, ToSmall or showSubButtons.
     */
    public void SetLocation(int l,int t)
    {
        left = l;
        top = t;
    }

    /**
     * Registers a sub-button in the row and attaches it to the activity content as a SUBBTN_SIZE
     * square. It stays GONE until showSubButtons positions and reveals it.
     */
    private void addSubButton(ImageButton button) {
        subButtons.add(button);
        int bsize = Utils.dip2px(activity, SUBBTN_SIZE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.width = p.height = bsize;
        activity.addContentView(button, p);
        button.setVisibility(View.GONE);
    }

    Drawable outsideBoxLeftDrawable;
    Drawable outsideBoxRightDrawable;
    Drawable middleBoxLeftDrawable;
    Drawable middleBoxRightDrawable;

    /**
     * Order matters here. The strips and sub-buttons are added to the content before the button
     * itself, so the button is added last. subButtons must also exist before the closing
     * setVisibility call, because the overridden setVisibility collapses the row through it.
     */
    public void init(final Activity activity) {
        final Resources res = this.getResources();
        this.activity = activity;
        ResUtil.init(this.activity);
        outsideBox = new ImageView(activity);
        outsideBoxLeftDrawable = res.getDrawable(ResUtil.getDrawable("box_left_outside"));
        outsideBoxRightDrawable = res.getDrawable(ResUtil.getDrawable("box_right_outside"));
        int h = Utils.dip2px(activity, BOX_SIZE);
        // The outer strip is half as wide as it is tall; 43 / 2 is integer division, giving 21 dp.
        int w = Utils.dip2px(activity, BOX_SIZE / 2);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                w,
                h);
        activity.addContentView(outsideBox, p);
        outsideBox.setVisibility(View.INVISIBLE);
        middleBox = new ImageView(activity);
        middleBoxLeftDrawable = res.getDrawable(ResUtil.getDrawable("box_left_middle"));
        middleBoxRightDrawable = res.getDrawable(ResUtil.getDrawable("box_right_middle"));
        int h2 = Utils.dip2px(activity, BOX_SIZE);
        // The middle strip starts with zero width, and showSubButtons sets its real width each
        // time the row opens.
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
                0,
                h2);
        activity.addContentView(middleBox, p2);
        middleBox.setVisibility(View.INVISIBLE);

        this.subButtons = new ArrayList<ImageButton>();

        ImageButton b = new ImageButton(activity);
        b.setBackgroundDrawable(res.getDrawable(ResUtil.getDrawable("camera")));
        // The camera sub-button ends the screenshot in MtCore and then opens the share dialog
        // through the activity's fragment manager under the "createPost" tag.
        b.setOnClickListener(new MTClickListener() {

            @Override
            public void onMTClick(View v) {
                MtCore.instance().finishScreenShot();
                new SharePictureActivity().show(activity.getFragmentManager(),"createPost");
            }

        });
        addSubButton(b);

        setOnTouchListener(this);
        setOnClickListener(this);
        this.setScaleType(ScaleType.FIT_XY);
        bg = res.getDrawable(ResUtil.getDrawable("tip"));
        bgLeft = res.getDrawable(ResUtil.getDrawable("tip3"));
        bgRight = res.getDrawable(ResUtil.getDrawable("tip4"));

        this.setBackgroundDrawable(bg);
        int size = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                size,
                size);

        // Added with WRAP_CONTENT; setVisibility(VISIBLE) later fixes the size to GACHA_SIZE and
        // the position to the right edge.
        activity.addContentView(this, params);
        // Goes through the override below, which collapses the row because subButtons is already
        // set.
        this.setVisibility(View.INVISIBLE);

    }


    /**
     * Spreads sum angles across angle. Fewer than four values sit strictly inside the range, while
     * four or more include both ends. For sum 2 and angle 90, parts is 3 and d is 30, giving 30
     * and 60. For sum 5 and angle 180, parts is 4 and d is 45, giving 0, 45, 90, 135 and 180. A
     * sum below 1 returns an empty array.
     */
    public float[] getDegrees(int sum, float angle) {
        if (sum < 1) {
            return new float[0];
        }

        float[] res = new float[sum];
        int parts = sum < 4 ? sum + 1 : sum - 1;

        float d = angle / parts;
        for (int i = 0; i < res.length; i++) {
            res[i] = (sum < 4 ? (i + 1) : i) * d;
        }
        return res;
    }

    /**
     * Converts a polar offset to a horizontal pixel offset, truncating toward zero. Angle 60 with
     * distance 100 gives 50, and getTranslateY gives 86 from 86.6.
     */
    public int getTranslateX(float angle, int distance) {
        return (int) (distance * Math.cos(Math.toRadians(angle)));
    }

    public int getTranslateY(float angle, int distance) {
        return (int) (distance * Math.sin(Math.toRadians(angle)));
    }

    public void showSubButtons() {
        // Shrinking first keeps the top-left corner at left and top, so px and py below are the
        // centre of the small button.
        ToSmall();
        android.graphics.Rect rect = new android.graphics.Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        // w0 and h0 are the visible frame size; each right or bottom margin is w0 or h0 minus the
        // view's far edge.
        int w0 = rect.width();
        int h0 = rect.height();

        final int SIZE = Utils.dip2px(activity, CameraButton.SIZE);
        Utils.dip2px(activity, GACHA_SIZE);
        //the size of an image in pixel
        final int bsize = Utils.dip2px(activity, CameraButton.SUBBTN_SIZE);
        final int bsize2 = Utils.dip2px(activity, CameraButton.BOX_SIZE);

        // Spacing between the button centre and successive sub-button centres: a SIZE of 42 px
        // gives (int) 46.2 = 46.
        int distance = (int) (SIZE * 1.1f);
        int inner_margin = Utils.dip2px(activity, INNER_SIZE);
        int px = left;
        int py = top;
        int py2 = top;
        px += SIZE / 2;
        py += SIZE / 2;
        // The vertical offset is zero, so the row sits level with the button's centre.
        py2 = py - distance * 0;

        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) outsideBox.getLayoutParams();
            // The outer strip caps the far end of the row. With SIZE 42, distance 46, inner_margin
            // 8 and one sub-button, box_space is 21 + 46 - 8 = 59, placed right of the button on
            // the left half and left of it otherwise.
            int box_space = (int) (SIZE / 2 + distance * subButtons.size() - inner_margin);
            int transX = box_space * (InLeft() ? -1 : 1);
            int x = px - transX - (InLeft() ? 0 : SIZE / 2);
            int y = py - SIZE / 2;
            params.setMargins(x, y, w0 - (x + SIZE / 2), h0 - (y + SIZE));
            outsideBox.setLayoutParams(params);

            // Starting at transX and ending at 0 makes the strip slide out from the button to its
            // laid-out place.
            TranslateAnimation translate = new TranslateAnimation(
                    transX, 0, 0, 0);

            if (InLeft()) {
                outsideBox.setBackgroundDrawable(outsideBoxLeftDrawable);
            } else {
                outsideBox.setBackgroundDrawable(outsideBoxRightDrawable);
            }
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(translate);
            set.setDuration(SHOW_BUTTON_DURATION);
            outsideBox.startAnimation(set);
            outsideBox.setVisibility(View.VISIBLE);
        }

        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) middleBox.getLayoutParams();
            // The middle strip fills the span between the button and the outer cap; its width is
            // the absolute value of transX plus half the button.
            int box_space = (int) (subButtons.size() * distance - inner_margin);
            int transX = box_space * (InLeft() ? -1 : 1);
            int x = px - transX;
            int x0;
            if (InLeft()) {
                x0 = left + SIZE / 2;
            } else {
                x0 = x - SIZE / 2;
                x = x0 + transX;
            }
            int y = py - SIZE / 2;
            params.setMargins(x0, y, w0 - (x + SIZE / 2), h0 - (y + SIZE));
            params.width = Math.abs(transX) + SIZE / 2;
            params.height = bsize2;
            middleBox.setLayoutParams(params);

            ScaleAnimation animation;
            // Scaling x from 0 grows the strip away from the button. On the left half it pivots at
            // its left edge (the default), and on the right half at its right edge.
            if (InLeft()) {
                animation = new ScaleAnimation(
                        0, 1f, 1, 1f);
                middleBox.setBackgroundDrawable(middleBoxLeftDrawable);

            } else {
                animation = new ScaleAnimation(
                        0, 1f, 1, 1f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                middleBox.setBackgroundDrawable(middleBoxRightDrawable);
            }

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(animation);
            set.setDuration(SHOW_BUTTON_DURATION);
            middleBox.startAnimation(set);
            middleBox.setVisibility(View.VISIBLE);

        }

        for (int i = 0; i < subButtons.size(); i++) {
            ImageButton iw = subButtons.get(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iw
                    .getLayoutParams();
            // With distance 46 on the left half, sub-button 0 is centred 46 px right of the button
            // centre and sub-button 1 at 92 px. The translation starts each one at the button
            // centre, and the alpha fades it in.
            final int transX = (i + 1) * distance
                    * (InLeft() ? -1 : 1);
            int x = px - transX - bsize / 2;
            int y = py2 - bsize / 2;
            params.setMargins(x, y, w0 - (x + bsize), h0
                    - (y + bsize));
            iw.setLayoutParams(params);

            TranslateAnimation translate = new TranslateAnimation(
                    //only horizontal translate is enabled.
                    transX, 0, 0, 0);
            AlphaAnimation alpha = new AlphaAnimation(0, 1);

            AnimationSet set = new AnimationSet(true);
            set.addAnimation(translate);
            set.addAnimation(alpha);
            set.setDuration(SHOW_BUTTON_DURATION);
            iw.startAnimation(set);
            // Re-enabled here because the animated hide disables each sub-button when its fade-out
            // starts.
            iw.setEnabled(true);
            iw.setVisibility(View.VISIBLE);
        }

        isSubButtonShown = true;
    }

    /**
     * Restores the large size first and hides both strips at once. Each sub-button is then either
     * set GONE or, when animated, re-centred on the large button and given a slide with fade-out
     * that disables it at the start and sets it GONE at the end.
     */
    public void hideSubButtons(boolean animated) {
        ToBig();
        outsideBox.setVisibility(View.INVISIBLE);
        middleBox.setVisibility(View.INVISIBLE);

        for (int i = 0; i < subButtons.size(); i++) {
            final ImageButton b = subButtons.get(i);
            if (!animated) {
                b.setVisibility(View.GONE);
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) b.getLayoutParams();

                android.graphics.Rect rect = new android.graphics.Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int w0 = rect.width();
                int h0 = rect.height();

                final int bsize = Utils.dip2px(activity, CameraButton.SIZE);
                final int size = Utils.dip2px(activity, GACHA_SIZE);
                final int bsize2 = Utils.dip2px(activity, CameraButton.SUBBTN_SIZE);

                int distance = (int) (bsize * 1.1f);
                int dx = (i + 1) * distance * (left == 0 ? 1 : -1);
                int py = top + size / 2;
                int px2 = left + size / 2 - bsize2 / 2;
                int py2 = py + (size - bsize) / 2 - bsize2 / 2;

                params.setMargins(px2, py2, w0 - (px2 + bsize2), h0 - (py2 + bsize2));
                b.setLayoutParams(params);

                TranslateAnimation translate = new TranslateAnimation(
                        //only horizontal translate is enabled.
                        dx, 0, 0, 0);
                AlphaAnimation alpha = new AlphaAnimation(1, 0);

                AnimationSet set = new AnimationSet(true);
                set.addAnimation(translate);
                set.addAnimation(alpha);
                set.setDuration(SHOW_BUTTON_DURATION);
                set.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        b.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        b.setVisibility(View.GONE);
                    }
                });
                b.startAnimation(set);
            }
        }

        // Collapsing restarts the idle countdown, so the background swap comes WAIT_TIME seconds
        // after the row closes.
        delt = WAIT_TIME;
        isSubButtonShown = false;

    }

    /**
     * Changes visibility without the override's repositioning, countdown thread or collapse of the
     * row.
     */
    protected void SetVisibilityOnly(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * make the layout is applied to its parent!
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            final android.graphics.Rect rect = new android.graphics.Rect();
            activity.getWindow().getDecorView()
                    .getWindowVisibleDisplayFrame(rect);
            int w0 = rect.width();
            int h0 = rect.height();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
            final int SIZE = Utils.dip2px(activity, GACHA_SIZE);
            // Showing always resets the button to the right edge at GACHA_SIZE, with its top 80%
            // down the free height. For h0 of 1000 and SIZE of 61, top is (int) (939 * 0.8) = 751,
            // and bottom holds the bottom margin, 1000 - 61 - 751 = 188.
            left = w0 - SIZE;
            top = (int) ((h0 - SIZE) * 0.8f);
            right = w0;
            bottom = h0 - SIZE - top;


            params.width = params.height = SIZE;
            params.leftMargin = left;
            params.topMargin = top;
            this.setLayoutParams(params);

            //重置倒计时
            delt = WAIT_TIME;
            new Thread(new Runnable() {

                long lastlooptime = System.nanoTime();

                @Override
                public void run() {
                    // The loop runs on a background thread and ends on its own once the button
                    // stops being VISIBLE or its activity finishes; each setVisibility(VISIBLE)
                    // starts another such thread, so several can poll at once while it stays visible.
                    while (getVisibility() == View.VISIBLE && !activity.isFinishing()) {
                        // Elapsed seconds since the previous pass come from nanoTime differences,
                        // so the countdown follows real time rather than counting 500 ms sleeps.
                        float gap = ((System.nanoTime() - lastlooptime)) * 1.f / 1000000000;
                        lastlooptime = System.nanoTime();
                        // Once delt drops below zero the delt > 0 test fails, so the swap is
                        // posted at most once per countdown; the next reset to WAIT_TIME re-arms
                        // it. If the row is open at that moment, this countdown ends without a
                        // swap.
                        if (delt > 0) {
                            delt -= gap;
                            if (delt < 0 && !isSubButtonShown) {
                                // update the background on the UI thread
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // left is compared with 0 exactly, so any other position
                                        // gets bgRight.
                                        if (left == 0) {
                                            setBackgroundDrawable(bgLeft);
                                        } else {
                                            setBackgroundDrawable(bgRight);
                                        }
                                    }
                                });
                            }
                        }
                        try {
                            // Polling every half second means the swap lands up to about 0.5 s
                            // after the countdown expires.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        } else {
            // subButtons is null until init creates it, so this check skips collapsing for any
            // earlier visibility change.
            if (subButtons != null) {
                hideSubButtons(false);
            }
        }

    }

    /**
     * Grip offset captured on ACTION_DOWN: temp[0] is the touch x inside the view and temp[1] is
     * the raw y minus the view's top. Subtracting them from raw coordinates keeps the same point
     * under the finger while dragging.
     */
    private int[] temp = new int[]{0, 0};

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are dropped while the snap animation runs. onTouch always returns false, so the
        // view's own touch handling still receives each event.
        if (isAnimation) {
            return false;
        }
        int action = event.getAction();// 获得事件类型
        // 获得内圆的直径
        final int bsize = Utils.dip2px(activity, CameraButton.SIZE);
        final int SIZE = Utils.dip2px(activity, GACHA_SIZE);
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v
                .getLayoutParams();

        android.graphics.Rect rect = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int w0 = rect.width();
        int h0 = rect.height();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // With the row open, moves within the small button's bsize square are ignored, so
                // a jittery tap does not collapse the row. Leaving that square collapses the row
                // and starts a drag.
                if (isSubButtonShown) {
                    if ((int) event.getX() > 0
                            && (int) event.getX() < bsize
                            && (int) event.getY() > 0
                            && (int) event.getY() < bsize) {
                        return false;
                    }
                    hideSubButtons(false);
                }
                // 改变按钮的位置

                left = x - temp[0];
                top = y - temp[1];
                right = left + v.getWidth();
                bottom = top + v.getHeight();

                // Dragging holds the countdown at its full value.
                delt = WAIT_TIME;
                params.setMargins(left,
                        top,
                        w0 - right,
                        h0 - bottom);
                v.setLayoutParams(params);
                v.postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                // With the row open, a release ends here. Inside the small button it calls
                // MtCore's setCameraButton(false); outside it does nothing.
                if (isSubButtonShown) {
                    if ((int) event.getX() > 0
                            && (int) event.getX() < bsize
                            && (int) event.getY() > 0
                            && (int) event.getY() < bsize) {
                        MtCore.instance().setCameraButton(false);
                    }
                    return false;
                }
                // 改变按钮的位置
                long end = System.nanoTime();

                // Press duration in seconds; presses shorter than half a second set clickable.
                float gap = ((end - st)) * 1.f / 1000000000;
                if (gap < 0.5)
                    clickable = true;
                else
                    clickable = false;

                left = x - temp[0];
                top = y - temp[1];
                right = left + v.getWidth();
                bottom = top + v.getHeight();

                // Snaps to the nearer side, with delt_x and delt_y holding how far the button
                // jumps so the animation can start where the finger let go. With SIZE 61 and bsize
                // 42 the side gap is (61 - 42) / 2 = 9 px. On the left half, left becomes 9 and
                // delt_x the old left; on the right half, right becomes w0 - 9.
                int delt_x = 0, delt_y = 0;
                if (InLeft()) {
                    delt_x = left;
                    left = (SIZE - bsize) / 2;
                    right = v.getWidth();
                } else {
                    int newRight = w0 - (SIZE - bsize) / 2;
                    delt_x = -(newRight - right);
                    right = newRight;
                    left = (int) (right - v.getWidth());
                }
                // Keeps the button within 0..h0: above the top it pins to 0, and past the bottom
                // it pins so that bottom equals h0.
                if (top < 0) {
                    delt_y = top;
                    top = 0;
                    bottom = v.getHeight();
                } else if (h0 < bottom) {
                    delt_y = -(h0 - bottom);
                    bottom = h0;
                    top = h0 - v.getHeight();
                }

                TranslateAnimation alphaAnimation = new TranslateAnimation(
                        delt_x, 0, delt_y, 0);

                params.setMargins(left,
                        top,
                        w0 - right,
                        h0 - bottom);
                v.setLayoutParams(params);
                v.postInvalidate();
                alphaAnimation.setDuration(70);
                // This class is the listener, so isAnimation blocks further touches for the 70 ms.
                alphaAnimation.setAnimationListener(this);
                this.startAnimation(alphaAnimation);

                // Always true here, since the open-row case returned earlier. Showing the row also
                // shrinks the button to SIZE at the new left and top.
                if (!isSubButtonShown) {
                    showSubButtons();
                }
                delt = WAIT_TIME;

                break;
            case MotionEvent.ACTION_DOWN:
                temp[0] = (int) event.getX();
                temp[1] = y - v.getTop();
                v.postInvalidate();
                st = System.nanoTime();

                // isFirstClick becomes true once the background has been replaced, as after the
                // idle countdown or a resize.
                if (super.getBackground() != bg) {
                    isFirstClick = true;
                }

                break;

        }

        return false;
    }


    /**
     * Returns the smallest argument, or Integer.MAX_VALUE when called with none; getMin(5, -2, 7)
     * gives -2.
     */
    public int getMin(int... vals) {
        int res = Integer.MAX_VALUE;
        for (int i : vals) {
            if (i < res) {
                res = i;
            }
        }
        return res;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isAnimation = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        isAnimation = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    private void FixImage() {
        Resources res = getResources();
        Drawable b;
        if (InLeft()) {
            b = res.getDrawable(ResUtil.getDrawable("mode_back_left"));
        } else {
            b = res.getDrawable(ResUtil.getDrawable("mode_back_right"));
        }
        this.setBackgroundDrawable(b);
    }

    /**
     * Grows the button to GACHA_SIZE with its top-left corner fixed at left and top, then picks
     * the background facing its side. The right and bottom margins are derived from w0 and h0 so
     * the params describe the same box.
     */
    private void ToBig() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        android.graphics.Rect rect = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int w0 = rect.width();
        int h0 = rect.height();

        final int SIZE = Utils.dip2px(activity, GACHA_SIZE);
        int size = SIZE;

        params.setMargins(left,
                top,
                w0 - (left + size),
                h0 - (top + size));
        params.width = size;
        params.height = size;
        this.setLayoutParams(params);

        Resources res = getResources();
        Drawable b;
        if (InLeft()) {
            b = res.getDrawable(ResUtil.getDrawable("mode_back_left"));
        } else {
            b = res.getDrawable(ResUtil.getDrawable("mode_back_right"));
        }
        this.setBackgroundDrawable(b);
    }

    /**
     * Works like ToBig but at SIZE. Keeping the top-left corner fixed is what makes left + SIZE /
     * 2 the small button's centre in showSubButtons.
     */
    private void ToSmall() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
        android.graphics.Rect rect = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int w0 = rect.width();
        int h0 = rect.height();

        int size = Utils.dip2px(activity, SIZE);

        params.setMargins(left,
                top,
                w0 - (left + size),
                h0 - (top + size));
        params.width = size;
        params.height = size;
        this.setLayoutParams(params);

        Resources res = getResources();
        Drawable b;
        if (InLeft()) {
            b = res.getDrawable(ResUtil.getDrawable("mode_back_left"));
        } else {
            b = res.getDrawable(ResUtil.getDrawable("mode_back_right"));
        }
        this.setBackgroundDrawable(b);
    }

    /**
     * Decides the side by comparing the current left margin with half the visible width; a left
     * exactly at the middle counts as the left half.
     */
    private Boolean InLeft() {
        final android.graphics.Rect rect = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int w0 = rect.width();
        if (left > w0 / 2) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {

    }

}
