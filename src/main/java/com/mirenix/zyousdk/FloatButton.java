/*
 * Provides a draggable floating button that lives in a SuspensionWindow built from the Activity
 * passed in. init adds the button, an end-cap box, a stretching middle box, the sub buttons,
 * divider lines and a full-screen drag-target overlay to that window, all hidden at first. A short
 * tap toggles a row of sub buttons beside the button: showSubButtons shrinks it with ToSmall and
 * animates the row toward the screen centre, and hideSubButtons restores it with ToBig. onTouch
 * drags the button, shows the overlay after a 0.3 s hold, and on release snaps the button to the
 * nearer side edge and clamps it vertically. The fields left, top, right and bottom hold the
 * position in pixels, and a background thread counts delt down so an idle button switches to its
 * edge-docked background.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.SuspensionWindow;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *浮动按钮
 */
public class FloatButton extends ImageButton implements View.OnTouchListener,
        View.OnClickListener, Animation.AnimationListener, View.OnLongClickListener {
    // 加很多其他的View
    private SuspensionWindow activity;

    /**
     * Pixel position of the button's top-left corner in the window; SetLocation writes left and
     * top, and callers keep right and bottom in step themselves.
     */
    private int left;
    private int right;
    private int top;
    private int bottom;

    /**
     * True while the 70 ms snap animation runs (set by onAnimationStart/onAnimationEnd); onTouch
     * ignores every event meanwhile.
     */
    private boolean isAnimation = false;
    /**
     * Set on ACTION_UP from how long the press lasted and cleared by onClick, so each toggle needs
     * a fresh press shorter than 0.3 s.
     */
    private boolean clickable = true;
    private boolean isFirstClick = false;
    /**
     * Seconds left before the idle background thread swaps in the docked drawable; every
     * interaction resets it to WAIT_TIME.
     */
    private float delt = 0;
    private boolean isSubButtonShown = false;
    private Activity mContext;
    private Drawable bg;
    private Drawable bgLeft;
    private Drawable bgRight;
    private ImageView outsideBox;
    private ImageView middleBox;
    /**
     * Order matters: index i is placed (i + 1) slots away from the button, so the first one added
     * sits nearest.
     */
    private List<ImageButton> subButtons;
    /**
     * Holds one divider fewer than subButtons, one between each adjacent pair.
     */
    private List<ImageView> subLines;

    /**
     * System.nanoTime() taken on ACTION_DOWN; move and up handling compare against it to tell a
     * tap (under 0.3 s) from a hold.
     */
    private long pressStartTime;
    private ImageView dragTag;
    private Drawable dragTagNormal;
    private Drawable dragTagInto;

    Drawable middleBoxRightDrawable;
    Drawable middleBoxLeftDrawable;
    Drawable outsideBoxLeftDrawable;
    Drawable outsideBoxRightDrawable;
    ImageButton gringBImageButton;
    ImageButton screenShotImageButton;

    ScreenShotTips screenShotTips;

    /**
     * The sizes below are in dp and turned into pixels through Utils.dip2px wherever they are
     * used.
     */
    private static final int BOX_SIZE = 43;
    protected static final int SUBBTN_SIZE = 34;
    private static final int INNER_SIZE = 8;
    /**
     * SIZE is the shrunken size while the row is open; GACHA_SIZE is the normal size set by
     * setVisibility and ToBig.
     */
    public static final int SIZE = 42;
    public static final int GACHA_SIZE = 61;
    protected static final int LINE_SIZE = 23;
    private View hideFloatButtonView;
    /**
     * SHOW_BUTTON_DURATION is in milliseconds; WAIT_TIME is in seconds, because the idle thread
     * subtracts elapsed seconds from delt.
     */
    private static final int SHOW_BUTTON_DURATION = 200;
    private static final float WAIT_TIME = 3;
    private static final String TAG = "FloatButton";

    /**
     * Only left and top change here. activity stays null until init has built the window, so a
     * call before that just records the position.
     */
    public void SetLocation(int l, int t) {
        this.left = l;
        this.top = t;
        if (activity != null) {
            activity.refreshWindowShow(null, l, t);
        }
    }

    /**
     * The context must be an Activity; any other Context fails the cast with a ClassCastException
     * before init runs.
     */
    public FloatButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init((Activity) context);

    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init((Activity) context);

    }

    public FloatButton(Context context) {
        super(context);
        init((Activity) context);

    }

    /**
     * Each sub button is a SUBBTN_SIZE square, added to the window hidden; showSubButtons later
     * gives it margins and makes it visible.
     */
    private void addSubButton(ImageButton button) {
        subButtons.add(button);
        android.widget.LinearLayout.LayoutParams btnParameters = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        int size = Utils.dip2px(mContext, SUBBTN_SIZE);
        btnParameters.width = size;
        btnParameters.height = size;
        activity.addContentView(button, btnParameters);
        button.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds every view the button needs and adds each to the window hidden. showSubButtons and
     * onTouch later cast their layout params to FrameLayout.LayoutParams, so the window must
     * supply that type for them.
     */
    public void init(Activity context) {
        Resources res = getResources();
        mContext = context;
        activity = new SuspensionWindow(context);

        ResUtil.init(mContext);
        screenShotTips = new ScreenShotTips(mContext, activity);

        outsideBox = new ImageView(context);
        outsideBoxLeftDrawable = res.getDrawable(ResUtil.getDrawable("box_left_outside"));
        outsideBoxRightDrawable = res.getDrawable(ResUtil.getDrawable("box_right_outside"));
        int size = Utils.dip2px(mContext, BOX_SIZE);
        // BOX_SIZE / 2 is integer division, so the end cap is 21 dp wide and BOX_SIZE tall;
        // showSubButtons later moves it but never resizes it.
        int width = Utils.dip2px(mContext, BOX_SIZE / 2);
        LinearLayout.LayoutParams boxParameters = new LinearLayout.LayoutParams(width,
                size);
        activity.addContentView(outsideBox, boxParameters);
        outsideBox.setVisibility(INVISIBLE);

        middleBox = new ImageView(context);
        middleBoxLeftDrawable = res.getDrawable(ResUtil.getDrawable("box_left_middle"));
        middleBoxRightDrawable = res.getDrawable(ResUtil.getDrawable("box_right_middle"));
        int height = Utils.dip2px(mContext, BOX_SIZE);
        // The middle box starts with zero width; showSubButtons sets its real width each time the
        // row opens.
        LinearLayout.LayoutParams middleParameters = new LinearLayout.LayoutParams(0, height);
        activity.addContentView(middleBox, middleParameters);
        middleBox.setVisibility(INVISIBLE);

        // 用户中心按钮
        subButtons = new ArrayList<ImageButton>();

        // The user-centre button is always added first, so it always takes the slot nearest the
        // float button.
        ImageButton button = new ImageButton(context);
        button.setBackgroundResource(ResUtil.getDrawable("usercenter"));
        addSubButton(button);
        button.setOnClickListener(onClickUserCenterEvt);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("tag", "button1:onTouch");

                return false;
            }
        });


        gringBImageButton = new ImageButton(context);
        gringBImageButton.setBackgroundResource(ResUtil.getDrawable("gring"));
        // With MtConfig.isShowG false, the other two buttons get click listeners but never join
        // the window, which leaves one sub button and no divider lines.
        if (MtConfig.isShowG) {
            addSubButton(gringBImageButton);
        }
        gringBImageButton.setOnClickListener(onClickEnterGEvt);

        screenShotImageButton = new ImageButton(context);
        screenShotImageButton.setBackgroundResource(ResUtil.getDrawable("screenshot"));
        if (MtConfig.isShowG) {
            addSubButton(screenShotImageButton);
        }
        screenShotImageButton.setOnClickListener(onClickScreenShotEvt);


        subLines = new ArrayList<ImageView>();
        Drawable lineDrawable = res.getDrawable(ResUtil.getDrawable("line"));
        // Runs subButtons.size() - 1 times: two lines for three buttons, none for one.
        for (int i = 0; i < subButtons.size() - 1; i++) {
            ImageView line = new ImageView(context);
            line.setBackgroundDrawable(lineDrawable);
            subLines.add(line);
            android.widget.LinearLayout.LayoutParams lineParameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int lineSize = Utils.dip2px(mContext, LINE_SIZE);
            // Worked example: if lineSize is 46 px, the line is 46/25 = 1 px wide and
            // (int)(46/1.5) = 30 px tall.
            lineParameters.width = lineSize / 25;
            lineParameters.height = (int) (lineSize / 1.5f);
            activity.addContentView(line, lineParameters);
            line.setVisibility(View.INVISIBLE);
        }

        // 贴floatButton手指压住不放时出现的图片
        LayoutInflater inflate = context.getLayoutInflater();
        // This overlay fills the window and is only shown during a long press or a drag held past
        // 0.3 s; dragTag inside it is the drop target that isInDragTarget measures against.
        hideFloatButtonView = inflate.inflate(
                ResUtil.getLayout("mtp_module_float_button_hide_view"), null);
        dragTag = (ImageView) hideFloatButtonView.findViewById(ResUtil.getId("imageView1"));
        android.widget.LinearLayout.LayoutParams paramTag = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(hideFloatButtonView, paramTag);
        hideFloatButtonView.setVisibility(INVISIBLE);

        dragTagNormal = res.getDrawable(ResUtil.getDrawable("close2"));
        dragTagInto = res.getDrawable(ResUtil.getDrawable("close4"));
        // onTouch always returns false, so the View's own click and long-click handling still run
        // after it and reach onClick and onLongClick.
        setOnTouchListener(this);
        setOnClickListener(this);
        setLongClickable(true);
        setOnLongClickListener(this);
        this.setScaleType(ScaleType.FIT_XY);

        bg = res.getDrawable(ResUtil.getDrawable("tip"));
        bgLeft = res.getDrawable(ResUtil.getDrawable("tip3"));
        bgRight = res.getDrawable(ResUtil.getDrawable("tip4"));

        setBackgroundDrawable(bg);




        android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The button is added last and hidden. That setVisibility call reaches the override, whose
        // hide branch calls hideSubButtons(false), which returns at once because the row is not
        // shown.
        activity.addContentView(this, param);
        setVisibility(INVISIBLE);

        Log.i(TAG, "float button init.1");
    }

    //账号升级
    private boolean accountUpgrade() {
        MtCore.log.i("account upgrade tips.");
        // A guest is sent to the passport activity with the upgrade action, and true tells the
        // calling handler to stop.
        if (MtCore.instance().isGuest()) {
            Intent intent = new Intent(mContext, MTPPassportRootAty.class);
            intent.setAction(Defines.INTENT_ACTION_UPDATE_ACCOUNT);
            mContext.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 显示子按钮
     */
    public void showSubButtons() {
        // A second call while the row is open does nothing, so the show animations never stack.
        if (isSubButtonShown) {
            return;
        }

        // ToSmall must run first: the positions below assume the button already has the smaller
        // SIZE and the top offset that ToSmall gives it.
        ToSmall();

        int width = getScreenWidth();
        int height = getScreenHeight();

        int smallButtonSize = Utils.dip2px(mContext, SIZE);
        int largeButtonSize = Utils.dip2px(mContext, GACHA_SIZE);
        int buttonSize = Utils.dip2px(mContext, SUBBTN_SIZE);
        int boxHeight = Utils.dip2px(mContext, BOX_SIZE);
        int inner = Utils.dip2px(mContext, INNER_SIZE);
        // Spacing between sub-button centres. At 1 px per dp, smallButtonSize = 42 gives
        // (int)(46.2) = 46 px.
        int offSet = (int) (smallButtonSize * 1.1f);
        // outside box
        FrameLayout.LayoutParams outsideboxParameters = (FrameLayout.LayoutParams) outsideBox.getLayoutParams();

        // Signed distance from the button to the far end cap: negative on the left side, so the
        // row grows rightward toward the centre. Example with three buttons at 1 px/dp: 46*3 + 21
        // - 8 = 151.
        int box2Length = offSet * subButtons.size() + smallButtonSize / 2
                - inner;
        box2Length *= (InLeft() ? -1 : 1);
        // On the right side this is left + 30 - 151 - 21 = left - 142; on the left side it is left
        // + 30 + 151 = left + 181. Either way the cap sits at the far end of the row.
        int endXBox = ((left) + (largeButtonSize / 2) - box2Length)
                - ((InLeft()) ? 0 : smallButtonSize / 2);
        int endYBox = (top)
                + (largeButtonSize / 2)
                + (largeButtonSize - smallButtonSize) / 2
                - 0 -
                smallButtonSize / 2;

        // Right and bottom margins are derived from the screen size so the cap keeps a small
        // button's width and full height inside the FrameLayout.
        outsideboxParameters.setMargins(endXBox, endYBox, width - (endXBox +
                smallButtonSize / 2), height - (endYBox + smallButtonSize));
        outsideBox.setLayoutParams(outsideboxParameters);// 设置outsideBox位置
        float fXAnim = 0;
        // Starts shifted back by box2Length, i.e. at the float button, and slides to its end
        // place, so the cap looks as if it comes out of the button.
        TranslateAnimation anim = new TranslateAnimation(box2Length, 0, 0, 0);

        if (InLeft()) {
            outsideBox.setBackgroundDrawable(outsideBoxLeftDrawable);
        } else {
            outsideBox.setBackgroundDrawable(outsideBoxRightDrawable);
        }

        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(anim);
        animSet.setDuration(SHOW_BUTTON_DURATION);
        outsideBox.startAnimation(animSet);
        outsideBox.setVisibility(View.VISIBLE);

        // middle box routine
        FrameLayout.LayoutParams middleboxParameters = (FrameLayout.LayoutParams) middleBox.getLayoutParams();

        // Same distance as the cap offset minus its half-button part; example on the right with
        // three buttons: 46*3 - 8 = 130.
        int middleLength = (offSet * subButtons.size() - inner)
                * (InLeft() ? -1 : 1);
        int endXMiddle;
        int middleRightEdge;
        int endYMiddle = (top)
                + (largeButtonSize / 2)
                + (largeButtonSize - smallButtonSize) / 2
                - 0
                - smallButtonSize / 2;
        if (InLeft()) {
            endXMiddle = (left) + largeButtonSize / 2;
            middleRightEdge = endXMiddle - middleLength;
        } else {
            // Right side example: left + 30 - 130 - 21 = left - 121 with width 130 + 21 = 151, so
            // the bar runs from the cap's edge to the button centre (left + 30).
            endXMiddle = (left) + (largeButtonSize / 2) - middleLength
                    - smallButtonSize / 2;
            middleRightEdge = endXMiddle + middleLength;
        }

        middleboxParameters.setMargins(endXMiddle, endYMiddle, width
                - (middleRightEdge + smallButtonSize / 2), height - (endYMiddle
                + smallButtonSize));
        middleboxParameters.width = Math.abs(middleLength) + smallButtonSize / 2;
        middleboxParameters.height = boxHeight;
        middleBox.setLayoutParams(middleboxParameters);

        AnimationSet animSet2;

        ScaleAnimation anim3;
        // The scale pivot is the bar's button-side edge (its left edge on the left side, its right
        // edge on the right), so the bar grows outward from the button.
        if (InLeft()) {
            anim3 = new ScaleAnimation(0, 1, 1, 1);
            middleBox.setBackgroundDrawable(middleBoxLeftDrawable);
        } else {
            anim3 = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
            middleBox.setBackgroundDrawable(middleBoxRightDrawable);
        }

        animSet2 = new AnimationSet(true);
        animSet2.addAnimation(anim3);
        animSet2.setDuration(SHOW_BUTTON_DURATION);
        middleBox.startAnimation(animSet2);
        middleBox.setVisibility(View.VISIBLE);

        for (int i = 0; i < subLines.size(); i++) {
            ImageView line = subLines.get(i);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) line
                    .getLayoutParams();

            // A divider's centre lies half a slot beyond slot i+1, midway between two buttons: 46
            // + 23 = 69 px for i = 0 and 115 for i = 1.
            int buttonLength = ((i + 1) * offSet + offSet / 2)
                    * (InLeft() ? -1 : 1);
            int endX = (left) + (largeButtonSize / 2);
            int endY = (top) + (largeButtonSize / 2)
                    + (largeButtonSize - smallButtonSize) / 2;// 后者为out的起点

            int XMargin = endX - buttonLength - line.getWidth() / 2;
            int YMargin = endY - 0 - line.getHeight() / 2;

            // Line size is only known after the first layout, so the first opening may place lines
            // using zero width and height.
            layoutParams.setMargins(XMargin, YMargin, width - (XMargin + line.getWidth()), height - (YMargin + line.getHeight()));
            line.setLayoutParams(layoutParams);

            // Slides in from the float button's centre while fading in from transparent.
            TranslateAnimation anim4 = new TranslateAnimation(buttonLength, 0,
                    fXAnim, 0);
            AlphaAnimation anim5 = new AlphaAnimation(0, 1);

            AnimationSet animSet3 = new AnimationSet(true);
            animSet3.addAnimation(anim4);
            animSet3.addAnimation(anim5);
            animSet3.setDuration(SHOW_BUTTON_DURATION);
            line.startAnimation(animSet3);
            line.setEnabled(true);
            line.setVisibility(View.VISIBLE);
        }// end for

        for (int i = 0; i < subButtons.size(); i++) {

            ImageButton button = subButtons.get(i);
            android.widget.FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button
                    .getLayoutParams();

            // Sub button i is centred (i + 1) * offSet from the button centre: 46, 92 and 138 px
            // for three buttons at 1 px/dp.
            int endMargin = (i + 1) * offSet * (InLeft() ? -1 : 1);
            int endX = (left) + (largeButtonSize / 2) - endMargin;
            int endY = (top) + (largeButtonSize / 2)
                    + (largeButtonSize - smallButtonSize) / 2;

            // Margins give the top-left corner, so half the sub-button size is taken off the
            // computed centre.
            endX -= buttonSize / 2;
            endY -= buttonSize / 2;

            layoutParams.setMargins(endX, endY, width - (endX + buttonSize), height - (endY + buttonSize));
            button.setLayoutParams(layoutParams);// 设置按钮的位置

            TranslateAnimation anim6 = new TranslateAnimation(endMargin, 0,
                    fXAnim, 0);
            AlphaAnimation anim7 = new AlphaAnimation(0, 1);

            AnimationSet animSet7 = new AnimationSet(true);
            animSet7.addAnimation(anim6);
            animSet7.addAnimation(anim7);
            animSet7.setDuration(SHOW_BUTTON_DURATION);
            button.startAnimation(animSet7);
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);
        }// end for

        isSubButtonShown = true;
    }// end sub()

    public void hideSubButtons(boolean delay) {
        if (!isSubButtonShown) {
            return;
        }

        // ToBig restores the normal size before the collapse; boxes and lines vanish at once, and
        // only the sub buttons may animate.
        ToBig();

        outsideBox.setVisibility(View.INVISIBLE);
        middleBox.setVisibility(View.INVISIBLE);
        for (int i = 0; i < subLines.size(); i++) {
            ImageView line = subLines.get(i);
            line.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < subButtons.size(); i++) {

            final ImageButton button = subButtons.get(i);
            // Without delay each sub button just hides; with it, each is moved onto the float
            // button's centre and animated back there from its open slot.
            if (!delay) {
                button.setVisibility(View.INVISIBLE);
            } else {
                android.widget.FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button
                        .getLayoutParams();

                int width = getScreenWidth();
                int height = getScreenHeight();

                int smallButtonSize = Utils.dip2px(mContext, SIZE);
                int largeButtonSize = Utils.dip2px(mContext, GACHA_SIZE);
                int buttonSize = Utils.dip2px(mContext, SUBBTN_SIZE);
                int offSet = (int) (smallButtonSize * 1.1f);

                // The sign is the reverse of showSubButtons, so the start offset is the slot the
                // button held while open: -46 px for i = 0 on the right side.
                int buttonLength = (i + 1) * offSet
                        * (InLeft() ? 1 : -1);
                int endX = (left) + (largeButtonSize / 2);
                int endY = (top) + (largeButtonSize / 2)
                        + (largeButtonSize - smallButtonSize) / 2;
                // The final place is the float button's centre less half a sub button, so the
                // fade-out ends on the float button.
                int margin = endX - buttonSize / 2 - 0;
                int margin2 = endY - buttonSize / 2;

                layoutParams.setMargins(margin, margin2, width
                        - (margin + buttonSize), height
                        - (margin2 + buttonSize));
                button.setLayoutParams(layoutParams);// 设置按钮的位置

                TranslateAnimation anim6 = new TranslateAnimation(buttonLength,
                        0, 0, 0);
                AlphaAnimation anim7 = new AlphaAnimation(1, 0);

                AnimationSet animSet7 = new AnimationSet(true);
                animSet7.addAnimation(anim6);
                animSet7.addAnimation(anim7);
                animSet7.setDuration(SHOW_BUTTON_DURATION);
                animSet7.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Disabled as the fade starts so a tap during the 200 ms cannot fire a
                        // sub-button action; it is re-enabled the next time the row opens.
                        button.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        button.setVisibility(View.INVISIBLE);
                    }
                });
                button.startAnimation(animSet7);
            }
        }
        // The idle countdown restarts, so the docked background comes back WAIT_TIME seconds after
        // the collapse.
        delt = WAIT_TIME;
        isSubButtonShown = false;
    }

    /**
     * 只改变可见性，不重置按钮位置
     */
    public void SetVisibilityOnly(int visibility) {

        // Unlike the setVisibility override, this keeps left and top; showing still starts the
        // idle-background thread.
        Log.i(TAG, "float button visibility2. " + visibility);
        super.setVisibility(visibility);
        Log.i(TAG, "float button visibility3. " + getVisibility());
        if (visibility == View.VISIBLE) {
            Log.i(TAG, "float button shown.");

            CreateAbsorbAnimation();

        }
    }

    /**
     * 当FloatButton的显示隐藏由此方法触发时，请注意会初始化按钮的位置
     */
    @Override
    public void setVisibility(int visibility) {

        Log.i(TAG, "float button visibility0. " + visibility);
        super.setVisibility(visibility);
        Log.i(TAG, "float button visibility1. " + getVisibility());
        if (visibility == View.VISIBLE) {
            Log.i(TAG, "float button shown.");
            // Every show puts the button back on the right edge, 80% of the way down the free
            // height. Example: 1080x1920 screen and 183 px size gives left 897, top (int)(1737 *
            // 0.8) = 1389.
            int width = getScreenWidth();
            int height = getScreenHeight();

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            int size = Utils.dip2px(mContext, GACHA_SIZE);
            SetLocation(width - size, (int) ((height - size) * 0.8f));
            right = width;
            // Here right is set to the screen width and bottom to the space left below the button,
            // 1920 - 183 - 1389 = 348 in the example.
            bottom = height - size - top;
            Log.i(TAG, "float button pos. l:" + left + ", t:" + top + ", r:" + right + ", b:" + bottom);

            lp.width = size;
            lp.height = size;
            lp.leftMargin = left;
            lp.topMargin = top;

            setLayoutParams(lp);
            delt = WAIT_TIME;
            CreateAbsorbAnimation();

        } else if (subButtons != null) {
            // subButtons is null until init has built it, so calls that come earlier skip the
            // collapse.
            hideSubButtons(false);
        }

    }

    /**
     * Every call starts its own thread, which runs until the button stops being VISIBLE; all
     * running threads subtract from the same delt.
     */
    private void CreateAbsorbAnimation() {

        Runnable runnable = new Runnable() {
            long timestamp = System.nanoTime();

            @Override
            public void run() {
                // Polls about every 500 ms and measures real elapsed time, so delt falls by
                // seconds whatever the sleep actually lasted.
                while (getVisibility() == View.VISIBLE) {
                    float frameTime = (System.nanoTime() - timestamp) / 1000000000.0f;
                    timestamp = System.nanoTime();
                    // delt is only decremented while positive, so once it passes below zero the
                    // swap runs once, until some interaction sets delt back to WAIT_TIME.
                    if (delt > 0) {
                        delt -= frameTime;
                        // With delt = 3 and 0.5 s ticks, this fires on about the seventh tick. The
                        // swap is skipped while the row is open, and the drawable change is posted
                        // to the UI thread.
                        if (delt < 0 && !isSubButtonShown) {
                            mContext.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (InLeft()) {
                                        setBackgroundDrawable(bgLeft);
                                    } else {
                                        setBackgroundDrawable(bgRight);
                                    }

                                }
                            });

                        }
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        };

        Thread absorbAnimation = new Thread(runnable);
        absorbAnimation.start();

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the snap animation runs, touches are ignored.
        if (isAnimation) {
            return false;
        }

        int smallButtonSize = Utils.dip2px(mContext, SIZE);
        int action = event.getAction();
        int rawX = (int) (event.getRawX());
        int rawY = (int) (event.getRawY());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stores where the finger grabbed the button, x inside the view and y from the raw
                // position, so later moves place the corner at raw minus this offset and the
                // button does not jump.
                temp[0] = (int) event.getX();
                temp[1] = rawY - v.getTop();
                v.postInvalidate();
                pressStartTime = System.nanoTime();
                // Presets the drawables of the drag tag view
                if (getBackground() != bg) {
                    isFirstClick = true;
                }


                // Touching a docked button restores the normal background at once, unless the row
                // is open.
                if (!isSubButtonShown) {
                    setBackgroundDrawable(bg);
                }
                dragTag.setImageDrawable(dragTagNormal);
                break;

            case MotionEvent.ACTION_MOVE:
                // While the row is open, moves that stay inside the small button are ignored so a
                // tap does not collapse it; a move outside collapses it at once and the drag goes
                // on.
                if (isSubButtonShown) {
                    if ((int) event.getX() > 0
                            && (int) event.getX() < smallButtonSize
                            && (int) event.getY() > 0
                            && (int) event.getY() < smallButtonSize) {
                        return
                                false;
                    }
                    hideSubButtons(false);
                }

                // right and bottom are rebuilt from the view size, and delt is reset so the button
                // is not docked mid-drag.
                SetLocation(rawX - temp[0],
                        rawY - temp[1]);
                right = left + v.getWidth();
                bottom = top + v.getHeight();
                delt = WAIT_TIME;
                lp.setMargins(left, top, screenWidth - right, screenHeight
                        - bottom);
                v.setLayoutParams(lp);
                v.postInvalidate();

                // A drag held past 0.3 s shows the drag-target overlay and collapses any open row.
                if ((System.nanoTime() - pressStartTime) / 1000000000.0f > 0.3f) {
                    hideFloatButtonView.setVisibility(View.VISIBLE);
                    if (isSubButtonShown) {
                        hideSubButtons(false);
                    }

                }

                // Checks whether the button is currently over the drag target
                if (isInDragTarget()) {
                    dragTag.setImageDrawable(dragTagInto);
                } else {
                    dragTag.setImageDrawable(dragTagNormal);
                }

                break;

            case MotionEvent.ACTION_UP:
                // With the row open, a tap inside the small button collapses it with animation.
                // clickable is still false from the click that opened the row, so onClick does not
                // toggle it back.
                if (isSubButtonShown) {
                    if ((int) event.getX() > 0
                            && (int) event.getX() < smallButtonSize
                            && (int) event.getY() > 0
                            && (int) event.getY() < smallButtonSize) {
                        hideSubButtons(true);
                    }
                    return false;
                } else {
                    // The overlay is hidden on release. This runs before the View's click
                    // handling, so clickable is already set from the press length when onClick is
                    // called.
                    hideFloatButtonView.setVisibility(View.INVISIBLE);
                    if ((System.nanoTime() - pressStartTime) / 1000000000.0f < 0.3) {
                        clickable = true;
                    } else {
                        clickable = false;
                    }
                }

                SetLocation(rawX - temp[0],
                        rawY - temp[1]);
                right = left + v.getWidth();
                bottom = top + v.getHeight();

                // Snap to the nearer side. Example on a 1080 px screen with a 183 px button: left
                // 300 gives distances 300 and 597 and snaps to 0; left 700 gives 700 and 197 and
                // snaps to 897. A tie goes left.
                int eachLen = getMin(left, screenWidth - right);
                // animDx and animDy hold the old offset, so the animation starts where the finger
                // let go and slides to the snapped place.
                int animDx = 0, animDy = 0;

                // 吸附到最近的屏幕边缘，动画从原位置开始
                if (eachLen == left || left < 0) {
                    animDx = left;
                    left = 0;
                    right = v.getWidth();
                } else if (eachLen == (screenWidth - right)
                        || screenWidth < right) {
                    animDx = -(screenWidth - right);
                    right = screenWidth;
                    left = screenWidth - v.getWidth();
                }

                // Vertically the button is only clamped back inside the screen; it does not snap
                // to top or bottom.
                if (top < 0) {
                    animDy = top;
                    top = 0;
                    bottom = v.getHeight();
                } else if (screenHeight < bottom) {
                    animDy = -(screenHeight - bottom);
                    bottom = screenHeight;
                    top = screenHeight - v.getHeight();
                }
                // The final corner goes back through SetLocation so the window learns the snapped
                // position as well.
                SetLocation(left, top);

                // The listener is this class, so isAnimation blocks touches for the 70 ms snap.
                TranslateAnimation anim = new TranslateAnimation(animDx, 0,
                        animDy, 0);

                lp.setMargins(left, top, screenWidth - right, screenHeight
                        - bottom);
                v.setLayoutParams(lp);
                v.postInvalidate();

                anim.setDuration(ANIMATION_DURATION);
                anim.setAnimationListener(this);
                startAnimation(anim);
                delt = WAIT_TIME;

                break;
        }
        return false;
    }

    /**
     * Checks whether the center of the float button is currently inside
     * the drag target.
     *
     * @return True if the button is within the drag target
     */
    private boolean isInDragTarget() {
        // Gets the center x and y of the drag target
        float centerX = dragTag.getX() + dragTag.getWidth() / 2;
        float centerY = dragTag.getY() + dragTag.getHeight() / 2;

        // Gets the center x and y of the float button
        float buttonCenterX = this.getX() + this.getWidth() / 2;
        float buttonCenterY = this.getY() + this.getHeight() / 2;

        // The button counts as over the target when the two centres are closer than the button's
        // width; squared distances avoid a square root. Example: with a 183 px button, centres 100
        // px apart give 10000 < 33489, which is inside.
        float relativeCenterX = centerX - buttonCenterX;
        float relativeCenterY = centerY - buttonCenterY;

        // Checks whether buttonCenter is within the drag target
        return (relativeCenterX * relativeCenterX) +
                (relativeCenterY * relativeCenterY) <
                (this.getWidth() * this.getWidth());
    }

    /**
     * Returns the smallest argument; with no arguments it returns Integer.MAX_VALUE. getMin(300,
     * 597) is 300.
     */
    public int getMin(int... value) {
        int ans = Integer.MAX_VALUE;

        for (int i = 0; i < value.length; i++) {
            ans = value[i] < ans ? value[i] : ans;
        }

        return ans;

    }

    /**
     * Snap duration in milliseconds; temp holds the grab offset taken on ACTION_DOWN.
     */
    private static final int ANIMATION_DURATION = 70;
    private int[] temp = {0, 0};

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // These callbacks belong to the snap animation, the only animation given this class as its
        // listener.
        isAnimation = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        isAnimation = false;
    }

    private MTClickListener onClickUserCenterEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            Log.i("tag", "userCenterOnClick");
            // Guests are sent to upgrade their account and never reach the user centre.
            if (accountUpgrade()) {
                return;
            }

            Intent it = new Intent(mContext, MTPUsercenterRootAty.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mContext.startActivity(it);
        }
    };

    /**
     * Runs the jump only after the guest check and the status request in checkGringIsMaintenance
     * both let it through.
     */
    private MTClickListener onClickEnterGEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            MtCore.log.i("FloatButton::btnG Click.");
            if (accountUpgrade()) {
                return;
            }

            checkGringIsMaintenance(new Callable() {
                @Override
                public Object call() throws Exception {
                    MtCore.log.i("jump2GRing.");
                    MtCore.instance().jump2GRing(mContext, null, null, null, false);
                    return null;
                }

            });
        }
    };

    private MTClickListener onClickScreenShotEvt = new MTClickListener() {
        @Override
        public void onMTClick(View v) {

            if (accountUpgrade()) {
                return;
            }

            checkGringIsMaintenance(new Callable() {
                @Override
                public Object call() throws Exception {
                    // Runs only once the status check has passed, as with the other sub-button
                    // handlers.
                    screenShotTips.show();
                    MtCore.instance().setCameraButton(true);
                    return null;
                }
            });


        }
    };

    @Override
    public void onClick(View v) {
        Log.i("tag", "mainOnClick");

        try {
            // Only a press shorter than 0.3 s gets here with clickable true, and resetting it
            // afterwards means one press toggles the row once.
            if (clickable) {
                MtCore.log.i("floatButton onClick");
                if (isSubButtonShown) {
                    // 开启隐藏动画
                    hideSubButtons(true);
                } else {
                    // 开启展开动画
                    showSubButtons();
                }
                // Any exception is shown to the user through HandleException instead of being
                // thrown out of the click.
                delt = WAIT_TIME;
                clickable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(mContext, e.toString());
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Shows the drag-target overlay. Returning false leaves the press unconsumed, but a hold
        // this long makes ACTION_UP set clickable to false, so the row does not toggle.
        hideFloatButtonView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Restores GACHA_SIZE at left/top and the normal "tip" background; hideSubButtons calls it.
     */
    private void ToBig() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        int size = Utils.dip2px(mContext, SIZE);
        int gachaSize = Utils.dip2px(mContext, GACHA_SIZE);

        lp.setMargins(left, top, screenWidth - (left + size), screenHeight
                - (top + size));
        lp.width = gachaSize;
        lp.height = gachaSize;

        setLayoutParams(lp);
        setBackgroundDrawable(getResources().getDrawable(ResUtil.getDrawable("tip")));
    }

    private void ToSmall() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        int size = Utils.dip2px(mContext, SIZE);
        int gachaSize = Utils.dip2px(mContext, GACHA_SIZE);

        // Centres the smaller button across the large one's width and lines its bottom edge up
        // with the large one's. Example at 1 px/dp: margins left + 9 and top + 19.
        lp.setMargins(left + (gachaSize - size) / 2, top + (gachaSize - size), screenWidth - (left + (gachaSize - size) / 2 + size), screenHeight
                - (top + (gachaSize - size) + size));
        lp.width = size;
        lp.height = size;

        setLayoutParams(lp);
        Resources res = getResources();
        setBackgroundDrawable(InLeft() ? res.getDrawable(ResUtil.getDrawable("mode_back_left")) : res.getDrawable(ResUtil.getDrawable("mode_back_right")));
    }

    /**
     * Uses the left edge, not the centre: on a 1080 px screen, left 540 counts as the left side
     * and 541 as the right.
     */
    private Boolean InLeft() {
        int width = getScreenWidth();
        if (left > width / 2) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Fetches the status URL; a 503 reply shows its JSON "message" in a dialog and func never
     * runs, while any other code runs func.
     */
    private void checkGringIsMaintenance(final Callable func) {
        MtCore.log.i("check G status.");

        HttpUtil.get(HttpContants
                .getGUrl(HttpContants.G_CHECK_STATUS), new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpCode, String response) throws JSONException {
                MtCore.log.i("response, url: " + url + ", httpCode:" + httpCode + ", response:" + response);
                try {
                    // Only 503 blocks the action; any other reply, error codes included, lets it
                    // proceed.
                    if (httpCode == 503) {
                        JSONObject rootObject = new JSONObject(response);

                        MtCore.instance().showDialog(mContext, rootObject.getString("message"),
                                mContext.getString(ResUtil.getString("mtp_user_center_button_sure")), true, null);
                    } else {
                        // A failure inside func is logged and goes no further, so the dialog and
                        // the other handlers stay unaffected.
                        try {
                            MtCore.log.i("process...");
                            func.call();
                        } catch (Exception e) {
                            MtCore.log.e(e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Screen size in pixels from the Activity's display metrics, so width and height follow the
     * current orientation.
     */
    private int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }


}
