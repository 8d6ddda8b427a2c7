/*
 * Shows a draggable floating ball over the current Activity and expands it into a bar of shortcut
 * buttons. The ball goes into the Activity's WindowManager, or into a static FrameLayout or
 * RelativeLayout group when one is set. Its position is kept in parallel in wmParams,
 * mFrameGroupParams and mRelativeGroupParams; every move updates them together, and
 * updateFloatViewLayout pushes them to whichever container holds the views. onTouch drags the ball
 * and snaps it to the nearer edge on release through the move2Side loop. It also shows a close
 * area on long drags, and restarts an idle countdown that turns the ball into a dimmed half-arc.
 * One shared Handler runs these steps, so the object must be built, then init(), then
 * showFloating().
 */
package com.mirenix.zyousdk;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirenix.utils.HandleException;
import com.mirenix.utils.HttpResponseHandler;
import com.mirenix.utils.HttpUtil;
import com.mirenix.utils.MTClickListener;
import com.mirenix.utils.NavigationBarTool;
import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.config.Defines;
import com.mirenix.zyousdk.common.config.HttpContants;
import com.mirenix.zyousdk.core.MtCore;
import com.mirenix.zyousdk.core.interfaces.functions.Func0;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;
import com.mirenix.zyousdk.model.MtConfig;
import com.mirenix.zyousdk.passport.ui.MTPPassportRootAty;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although this class extends FrameLayout, the views it puts on screen are the inflated
 * viewFloating and viewHiddenArea; the object itself acts as their controller and as the touch
 * listener of ivFloat.
 */
public class FloatingWindow extends FrameLayout implements View.OnTouchListener {

    
    private static final String TAG = FloatingWindow.class.getSimpleName();

    //悬浮球按钮尺寸
    public static final int FLOAT_BUTTON_SIZE = 61;
    //子按钮尺寸
    public static final int SIZE = 43;

    // 闲置等待秒数
    private static final int HIDE_WAIT_TIME = 3;

    // 状态码：悬浮球移动外贴边处理
    private static final int PROCESS_MOVE_SIDE = 0;
    // 状态码：悬浮球闲置处理
    private static final int PROCESS_TO_HIDE = 1;
    // 状态码：重置悬浮球透明度
    private static final int PROCESS_TO_RESET_ALPHA = 2;
    // 状态码：悬浮球逐渐升明
    private static final int PROCESS_FADE_SHOW = 3;
    // 状态码：重置悬浮球外貌
    private static final int PROCESS_TO_RESET_FLOAT = 4;
    // 状态码：重设置悬浮球大小
    private static final int PROCESS_TO_SET_FLOAT_SIZE = 5;
    
    // 状态码：占领状态
    private static final int PROCESS_TAKE_UP = 99;
    
    /**
     * When true, refreshFloatSubButtons puts only the camera button in the bar. clickShot sets it
     * after the maintenance check passes, and the next tap on the ball clears it.
     */
    boolean _camMode = false;
    // 截屏模式下子按钮为返回按钮
    boolean _subBack = false;
    // 子按钮是否显示
    boolean _subButtonsShown;
    // 是否吸附悬浮球至屏幕侧边
    boolean reachPoint;
    // 悬浮球点击能否呼出子按钮
    boolean _floatCanClick = true;
    // 根据悬浮球位置确认像哪一边偏移
    boolean isLeft = false;
    // 动画标志位
    boolean isAnimation = false;

    /**
     * Screen size in pixels, read in init and again in screenChange; init may widen the width by
     * the navigation bar height.
     */
    int _screenWidth;
    int _screenHeight;
    /**
     * Pixel sizes converted in init from FLOAT_BUTTON_SIZE and SIZE; resetFloatButton and
     * refreshFloatSubButtons size ivFloat from them.
     */
    int _d2pFloatSize;
    int _d2pSize;

    /**
     * Inflated from mtp_float_window; this is the view added to the WindowManager or root group
     * and repositioned on every move, and its alpha drops to 0.7 when idle.
     */
    FrameLayout viewFloating;

    /**
     * Slots whose contents refreshFloatSubButtons clears and refills on every expand, mirrored by
     * side.
     */
    LinearLayout linPlaceHolder0;
    LinearLayout linPlaceHolder1;
    /**
     * Its margins, padding and background are swapped between left and right variants in
     * refreshFloatSubButtons.
     */
    LinearLayout linButtons;
    /**
     * The expandable button bar; it is GONE while collapsed and animated in and out by the show
     * and hide animations.
     */
    FrameLayout relButtonBox;
    FrameLayout relButtonWrapper;
    /**
     * The ball itself; it carries the touch, click and long-click listeners, and its image and
     * size change between the round, half-arc and bar-handle looks.
     */
    ImageView ivFloat;
    ImageView ivButUser;
    ImageView ivButForum;
    /**
     * Built in code by createSubButton and placed into the placeholder slots, unlike ivButForum,
     * which comes from the layout.
     */
    ImageView ivButShot;
    ImageView ivButCamera;
    ImageView ivSplit0;
    ImageView ivSplit1;
    /**
     * End cap of the bar, pinned to the side opposite the ball.
     */
    ImageView ivOutFrame;

    /**
     * Both come from the close-area layout; the on-screen bounds of ivCloseFloating are the drop
     * target that closes the ball.
     */
    View viewShadow;
    ImageView ivCloseFloating;

    /**
     * Set by initShowing so that showFloating places the ball at its starting spot only once.
     */
    boolean _initShow;

    /**
     * The authoritative ball coordinates; x and y are also copied into the group params' margins
     * whenever the ball moves.
     */
    WindowManager.LayoutParams wmParams;

    // 悬浮球距左值
    int left;
    // 悬浮球距上值
    int top;

    // ACTION_DOWN 视图内坐标 横
    private int mStartX;
    // ACTION_DOWN 视图内坐标 纵
    private int mStartY;

    private int mStopX;
    private int mStopY;

    /**
     * Raw screen position of the latest move or release event.
     */
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    // ACTION_DOWN 坐标 横
    private int mTouchStartX;
    // ACTION_DOWN 坐标 纵
    private int mTouchStartY;

    /**
     * Static, so all instances share it; initRootView replaces it with the WindowManager of the
     * Activity passed in.
     */
    private static WindowManager mWindowManager;
    // 吸附目的地坐标
    private int endPos;
    // 悬浮球是否在动作中
    private boolean isMove;
    // 悬浮球是否保持吸边状态
    boolean floatingKeepBySide = true;

    // 防止重复初始化
    private boolean isFloatingShowDataInit = false;

    // 画布是否显示
    private boolean showRootView = true;

    // rootView是否初始化过
    private boolean rootViewInit = false;

    /**
     * When either is non-null the views go into that group instead of a WindowManager window;
     * getIsRootViewShow tests exactly this.
     */
    private static RelativeLayout mShowFloatRelativeGroup;
    private static FrameLayout mShowFloatFrameGroup;

    /**
     * The current Activity; the constructor casts its Context, so a non-Activity context throws
     * ClassCastException.
     */
    private Activity mContext;

    /**
     * Margins and gravity of the ball inside a root group, rebuilt on every init call.
     */
    private static FrameLayout.LayoutParams mFrameGroupParams;
    private static RelativeLayout.LayoutParams mRelativeGroupParams;

    /**
     * Params for the close area: full width and pinned to the bottom of the group.
     */
    private static FrameLayout.LayoutParams mFrameHideGroupParams;
    private static RelativeLayout.LayoutParams mRelativeHideGroupParams;

    private static ActivityRootViewGetter mRootViewGetter;
    /**
     * Static and replaced by each new instance; created with the no-argument constructor, it runs
     * its messages and runnables on the Looper of the thread that built the object.
     */
    private static Handler handler;
    /**
     * Receives the raw release X from a PROCESS_MOVE_SIDE message, which becomes the starting x of
     * the slide.
     */
    private int targetPos;

    /**
     * The handler is created last, so messages must not be sent before construction ends; init()
     * must also run first, because every branch of the handler uses wmParams or the views.
     */
    public FloatingWindow(Context context, WindowManager wm) {
        super(context);

        mContext = (Activity) context;
        mRootViewGetter = new ActivityRootViewGetter();
        initRootView(mContext);

        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // Starts the edge slide: x jumps to the release point and the group params
                    // follow it, then clearing reachPoint lets move2Side step every 10 ms.
                    case PROCESS_MOVE_SIDE:
                        targetPos = (int) msg.obj;
                        wmParams.x = targetPos;
                        if (mFrameGroupParams != null) {
                            mFrameGroupParams.leftMargin = wmParams.x;
                            if (isLeft) {
                                mFrameGroupParams.gravity = Gravity.LEFT;
                            } else {
                                mFrameGroupParams.gravity = Gravity.RIGHT;
                                // Right-anchored groups need the distance to the right edge; for
                                // example, a width of 1080, x of 900 and ball width of 160 give a
                                // rightMargin of 20.
                                mFrameGroupParams.rightMargin = _screenWidth - wmParams.x - ivFloat.getWidth();
                            }
                        }
                        if(mRelativeGroupParams != null){
                            mRelativeGroupParams.leftMargin = wmParams.x;
                            if (isLeft) {
                                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            } else {
                                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            }
                        }
                        
                        reachPoint = false;
                        handler.postDelayed(move2Side, 10);
                        break;
                    // Idle look: the ball is anchored to the bottom corner on its side and uses
                    // the half-arc image matching that side.
                    case PROCESS_TO_HIDE:

                        LayoutParams lp = (LayoutParams) ivFloat.getLayoutParams();
                        // 贴边时显示为左右半弧形
                        if (isLeft) {
                            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                            ivFloat.setImageResource(ResUtil.getDrawable("tip3"));
                        } else {
                            lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                            ivFloat.setImageResource(ResUtil.getDrawable("tip4"));
                        }
                        ivFloat.setLayoutParams(lp);

                        viewFloating.setAlpha(0.7f);

                        updateFloatViewLayout();
                        break;
                    // Sent by resetFloatButton on every touch down, undoing the 0.7 alpha of the
                    // idle look.
                    case PROCESS_TO_RESET_ALPHA:

                        viewFloating.setAlpha(1f);

                        updateFloatViewLayout();
                        break;
                    case PROCESS_FADE_SHOW:

                        handler.postDelayed(fadeIn, 100);

                        break;
                    // Sent by screenChange so the recomputed coordinates reach the container.
                    case PROCESS_TO_RESET_FLOAT:

                        updateFloatViewLayout();

                        break;
                }
                super.handleMessage(msg);
            }

        };
    }

    // 初始化rootview
    private void initRootView(Activity activity) {
        // Points the shared WindowManager at the given Activity; setting rootViewInit means later
        // Activity switches in refreshActivity rebuild the views.
        mContext = activity;
        mWindowManager = activity.getWindowManager();
        // 画布是否显示标识
        if (mShowFloatFrameGroup == null && mShowFloatRelativeGroup == null) {
            showRootView = false;
        }
        rootViewInit = true;
    }

    // 每次切换activity时 刷新当前activity
    public void refreshActivity(Activity activity) {
        // 如果当前activity不同
        if (mContext != activity) {
            mContext = activity;
            // After the constructor has run, rootViewInit is always true, so each switch to a
            // different Activity calls init(), which inflates and attaches a new ball and close
            // area.
            if (rootViewInit) {
                init();
                initRootView(mContext);
            }
        }
        // 如果activity已移除花布 则无需刷新 否则必须刷新activity 保证下次使用rootview是最新的
        if (!getIsRootViewShow()) {
            mContext = activity;
        }
    }

    
    // 闲置3秒 随后自动收起
    private int hideTime = HIDE_WAIT_TIME;

    /**
     * Slides the ball to its edge in 70-pixel steps every 10 ms until it passes endPos, then snaps
     * flush. For example, on the left with x 300 and endPos 0, the steps are 230, 160, 90, 20 and
     * -50, and the next tick snaps to 0.
     */
    private Runnable move2Side = new Runnable() {
        @Override
        public void run() {
            if (!reachPoint) {
                Log.i(TAG, "move2Side." + targetPos);

                // Overshooting the target is the stop condition, so the last step may land past
                // the edge before the snap corrects it.
                if (isLeft && wmParams.x < endPos) {
                    wmParams.x = endPos;
                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = 0;
                        mFrameGroupParams.rightMargin = 0;

                        mFrameGroupParams.gravity = Gravity.LEFT;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = 0;
                        mRelativeGroupParams.rightMargin = 0;
                        mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }
                    // Marks the slide done; the next run takes the else branch and does not
                    // repost, which ends the loop.
                    reachPoint = true;
                    // Clearing isMove lets showSubButtons and the idle countdown act again.
                    isMove = false;
                    floatingKeepBySide = true;
                } else if (!isLeft && wmParams.x > endPos) {
                    // The right snap uses the live screen width minus the ball width instead of
                    // endPos.
                    wmParams.x = getScreenWidth() - ivFloat.getWidth();
                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = 0;
                        mFrameGroupParams.rightMargin = 0;
                        mFrameGroupParams.gravity = Gravity.RIGHT;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = 0;
                        mRelativeGroupParams.rightMargin = 0;
                        mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                    reachPoint = true;
                    isMove = false;
                    floatingKeepBySide = true;

                } else {
                    // Not yet at the target: step toward the edge and keep each group anchored to
                    // the side being approached.
                    if (isLeft) {
                        wmParams.x -= 70;
                        if (mFrameGroupParams != null) {
                            if (mFrameGroupParams.gravity != Gravity.LEFT) {
                                mFrameGroupParams.gravity = Gravity.LEFT;
                            }
                            mFrameGroupParams.leftMargin = wmParams.x;
                            mFrameGroupParams.rightMargin = 0;
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            mRelativeGroupParams.leftMargin = wmParams.x;
                            mRelativeGroupParams.rightMargin = 0;
                        }
                    } else {
                        wmParams.x += 70;
                        if (mFrameGroupParams != null) {
                            if (mFrameGroupParams.gravity != Gravity.RIGHT) {
                                mFrameGroupParams.gravity = Gravity.RIGHT;
                            }
                            mFrameGroupParams.rightMargin = _screenWidth - wmParams.x;
                            mFrameGroupParams.leftMargin = 0;
                        }
                        if (mRelativeGroupParams != null) {
                            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            mRelativeGroupParams.rightMargin = _screenWidth - wmParams.x;
                            mRelativeGroupParams.leftMargin = 0;
                        }
                    }
                }

                updateFloatViewLayout();

                // Reposting itself every 10 ms keeps the slide going until reachPoint is set.
                handler.postDelayed(move2Side, 10);
            } else {
                handler.removeCallbacksAndMessages(PROCESS_MOVE_SIDE);
                handler.removeCallbacksAndMessages(move2Side);
            }
        }
    };

    /**
     * Called after every touch release or cancel and from initShowing, so the ball dims only after
     * a quiet period.
     */
    private void timerForHide() {
        hideTime = HIDE_WAIT_TIME;
        // Removing the pending tick and then resetting hideTime lets every touch restart the
        // idle countdown. If the flag is still queued, no new tick is posted.
        handler.removeCallbacks(time2hide);
        if (!handler.hasMessages(PROCESS_TAKE_UP)) {
            handler.sendEmptyMessage(PROCESS_TAKE_UP);
            handler.postDelayed(time2hide, 0);
        }
    }

    /**
     * Counts whole seconds down from HIDE_WAIT_TIME. With hideTime 3 and a first run at 0 ms, it
     * goes 2, 1 and 0, and the run at about 3 s brings it below zero and hides.
     */
    private Runnable time2hide = new Runnable() {
        @Override
        public void run() {
            hideTime--;
            if (hideTime < 0) {
                hideTime = HIDE_WAIT_TIME;
                // The idle look is skipped while the bar is open or the ball is being dragged, but
                // the countdown still stops, so only a new release starts another.
                if (!_subButtonsShown && !isMove) {
                    Message msg = handler.obtainMessage();
                    msg.what = PROCESS_TO_HIDE;
                    msg.sendToTarget();
                }
                // Dropping the marker lets the next timerForHide post a fresh tick.
                handler.removeMessages(PROCESS_TAKE_UP);
                handler.removeCallbacksAndMessages(time2hide);
            } else {
                handler.postDelayed(time2hide, 1000);
            }
        }
    };

    /**
     * Alpha used by fadeIn; hideSubButtons resets it to 0 so the next fade starts from
     * transparent.
     */
    float fadeVal = 0;

    private Runnable fadeIn = new Runnable() {
        @Override
        public void run() {
            // Adds 0.1 per 10 ms tick and stops once the value passes 1, which takes about ten
            // steps.
            fadeVal += 0.1;
            Log.i(TAG, "fade: " + fadeVal);
            if (fadeVal > 1) {
                handler.removeCallbacks(fadeIn);
                return;
            }
            relButtonBox.setAlpha(fadeVal);
            handler.postDelayed(fadeIn, 10);
        }
    };

    // 窗口控制
    private MTClickListener clickFloat = new MTClickListener() {
        // Taps count only when the last release judged the press short; each accepted tap clears
        // _floatCanClick, so further taps are ignored until another touch release sets it again.
        @Override
        public void onMTClick(View v) {
            // 规定时间内只能点击膨胀闭合一次
            if (_floatCanClick) {
                // A tap in camera mode returns to the normal bar instead of toggling it.
                if (_camMode) {
                    _camMode = false;
                    _subBack = true;
                    switchCamMode();
                } else {
                    if (!_subButtonsShown) {
                        showSubButtons();
                    } else {
                        hideSubButtons();
                    }
                }
                _floatCanClick = false;
            }
        }
    };

    /**
     * Cached on-screen position and size of the close button, filled in the first time a release
     * happens while the close area is shown.
     */
    int[] hiddenAreaLocation = new int[2];
    private boolean hideAreaShow = false;
    private int hiddenAreaLocationWidth = 0;
    private int hiddenAreaLocationHeight = 0;

    /**
     * Shows the close area on a long press. Returning false leaves the press unconsumed, so a
     * click may still follow. That click is dropped because a long press outlasts 0.3 s, and
     * ACTION_UP then clears _floatCanClick.
     */
    private View.OnLongClickListener clickFloatLong = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Log.i(TAG, "long click.");
            viewHiddenArea.setVisibility(View.VISIBLE);
            hideAreaShow = true;

            return false;
        }
    };

    /**
     * A guest gets the upgrade dialog from accountUpgrade and the user center does not open.
     */
    private MTClickListener clickUser = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            try {
                if (!accountUpgrade()) {
                    Intent it;
                    it = new Intent(getContext(), MTPUsercenterRootAty.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(it);
                }
            } catch (Exception e) {
                e.printStackTrace();
                HandleException.showWrong(mContext,e.toString());
            }
        }
    };

    private MTClickListener clickCam = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            // Does nothing but report when the current Activity is already destroyed, because a
            // fragment transaction needs a live Activity.
            if (HandleException.getActivityDestroyed(mContext)) {
                MtCore.log.i("activity destoryed");
                HandleException.showWrong(mContext, "activity destoryed");
                return;
            }
            try {
                // 分享界面
                SharePictureActivity frag = new SharePictureActivity();

                // Adds the share screen as a fragment with no container, tagged createPost, to the
                // current Activity.
                FragmentTransaction ft = mContext.getFragmentManager().beginTransaction();
                ft.add(frag, "createPost");
                // commitAllowingStateLoss does not throw when the Activity has already saved its
                // state.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                MtCore.log.i("change Fragment failed:" + e.toString());
                HandleException.showWrong(mContext, "change Fragment failed:" + e.toString());
            }
        }
    };

    /**
     * The forum opens only for non-guest accounts and only when the status check does not return
     * 503; jump2GRing's failure callback shows the generic error.
     */
    private MTClickListener clickForum = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (!accountUpgrade()) {
                checkForumIsMaintenance(new Callable() {

                    @Override
                    public Object call() throws Exception {
                        MtCore.log.i("jump2Forum.");
                        MtCore.instance().jump2GRing(getContext(), null, null, new Func0() {

                            @Override
                            public Object call() {
                                HandleException.showWrong(mContext);
                                return null;
                            }
                        }, false);
                        return null;
                    }
                });
            }
        }
    };

    /**
     * Camera mode is entered through the same guest and maintenance checks as the forum, after
     * which the bar is rebuilt with only the camera button.
     */
    private MTClickListener clickShot = new MTClickListener() {
        @Override
        public void onMTClick(View v) {
            if (!accountUpgrade()) {
                checkForumIsMaintenance(new Callable() {

                    @Override
                    public Object call() throws Exception {
                        _camMode = true;
                        switchCamMode();
                        return null;
                    }
                });
            }
        }
    };

    /**
     * System touch slop, read in init; ACTION_UP skips the slide when the ball's right edge is
     * within this many pixels of the screen edge.
     */
    private int mMoveJudgeValue = 0;

    private boolean sizeChangeInit = false;

    /**
     * Shared by the show and hide animations; on end it hides the bar only if it is meant to be
     * closed, so a finished show animation leaves it visible.
     */
    private Animation.AnimationListener floatAnim = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            Log.i(TAG, "anim start.");
            isAnimation = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.i(TAG, "anim end.");
            isAnimation = false;
            if (!_subButtonsShown) {
                relButtonBox.setVisibility(View.GONE);
                ivFloat.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Builds a new params object every call, so any earlier x and y in wmParams are dropped; init
     * calls it once per rebuild.
     */
    public WindowManager.LayoutParams getParams() {
        wmParams = new WindowManager.LayoutParams();

        wmParams.format = PixelFormat.TRANSLUCENT; // 图片格式
        wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗位置
        // No window type is set, so the default application type applies and the window belongs to
        // the Activity whose WindowManager adds it.
        wmParams.windowAnimations = android.R.style.Animation_Translucent; // 设置淡入淡出动画
        // The window takes no input focus, and touches outside it reach the Activity, so the game
        // underneath keeps its keyboard and touches.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE   // 悬浮窗口不能获得输入焦点
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        wmParams.width = LayoutParams.MATCH_PARENT;
        wmParams.height = LayoutParams.MATCH_PARENT;
        wmParams.alpha = 1f;
        return wmParams;
    }

    /**
     * Creates fresh group params on each init; the ball's wrap its content, while the close area's
     * span the width at the bottom.
     */
    private void getViewGroupParams() {
        mFrameGroupParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mRelativeGroupParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mFrameHideGroupParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mFrameHideGroupParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        mRelativeHideGroupParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        mRelativeHideGroupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    // 初始界面布局
    public void init() {
        // Touch slop for this Activity's display, later compared at release.
        mMoveJudgeValue = ViewConfiguration.get(mContext).getScaledTouchSlop();

        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        _screenWidth = metrics.widthPixels;
        _screenHeight = metrics.heightPixels;
        // When the NavigationBarTool check passes, the navigation bar height is added to the
        // width; if the tool throws, the plain metric width stays.
        try {
            if (NavigationBarTool.isHighThanOrEqual4point0()) {
                _screenWidth = metrics.widthPixels + NavigationBarTool.getNavigationBarHeight(mContext);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Must come before the adds below, because both use wmParams.
        wmParams = getParams();
        
        getViewGroupParams();
        // 创建浮动窗口布局
        viewHiddenArea = LayoutInflater.from(getContext()).inflate(ResUtil.getLayout("mtp_module_float_button_hide_view"), null);
        viewShadow = viewHiddenArea.findViewById(ResUtil.getId("view_shadow"));
        ivCloseFloating = (ImageView) viewHiddenArea.findViewById(ResUtil.getId("iv_float_close"));
        
        // The same wmParams object is passed for both views, so its width is full screen just
        // before the close area is added and back to wrap-content before the ball.
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (mFrameGroupParams != null) {
            mFrameGroupParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        // Adding the close area before the ball puts the ball above it in the container.
        addFloatHiddenView();
        viewHiddenArea.setVisibility(View.GONE);
        hideAreaShow = false;
        
        
        viewFloating = (FrameLayout) LayoutInflater.from(getContext()).inflate(ResUtil.getLayout("mtp_float_window"), null);
        
        relButtonBox = (FrameLayout) viewFloating.findViewById(ResUtil.getId("rel_button_box"));
        relButtonWrapper = (FrameLayout) viewFloating.findViewById(ResUtil.getId("rel_float_but_wrapper"));
        linButtons = (LinearLayout) viewFloating.findViewById(ResUtil.getId("lin_buttons"));
        linPlaceHolder0 = (LinearLayout) viewFloating.findViewById(ResUtil.getId("lin_placeholder_0"));
        linPlaceHolder1 = (LinearLayout) viewFloating.findViewById(ResUtil.getId("lin_placeholder_1"));
        ivButUser = createSubButton(ResUtil.getDrawable("usercenter"));
        ivButShot = createSubButton(ResUtil.getDrawable("screenshot"));
        ivButCamera = createSubButton(ResUtil.getDrawable("camera"));
        linPlaceHolder0.addView(ivButUser);
        linPlaceHolder1.addView(ivButShot);
        ivFloat = (ImageView) viewFloating.findViewById(ResUtil.getId("iv_float"));
        ivButForum = (ImageView) viewFloating.findViewById(ResUtil.getId("iv_item_forum"));
        ivSplit0 = (ImageView) viewFloating.findViewById(ResUtil.getId("iv_split_line0"));
        ivSplit1 = (ImageView) viewFloating.findViewById(ResUtil.getId("iv_split_line1"));
        ivOutFrame = (ImageView) viewFloating.findViewById(ResUtil.getId("iv_out_frame"));

        wmParams.width = LayoutParams.WRAP_CONTENT;
        if (mFrameGroupParams != null) {
            mFrameGroupParams.width = LayoutParams.WRAP_CONTENT;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.width = LayoutParams.WRAP_CONTENT;
        }
        addFloatView();

        // Stays hidden until showFloating.
        viewFloating.setVisibility(View.GONE);
        _d2pFloatSize = Utils.dip2px(getContext(), (float) FLOAT_BUTTON_SIZE);
        _d2pSize = Utils.dip2px(getContext(), (float) SIZE);

        // initView runs after the size conversion because resetFloatButton sizes the ball from
        // _d2pFloatSize.
        initView();
        initEvent();
    }

    /**
     * Fills its placeholder slot completely.
     */
    private ImageView createSubButton(int resId) {
        ImageView retval = new ImageView(getContext());
        retval.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        retval.setImageResource(resId);
        return retval;
    }

    private void initView() {
        // Its PROCESS_TO_RESET_ALPHA message is handled on a later turn of the handler, after init
        // has attached the views.
        resetFloatButton();

        ivButUser.setImageResource(ResUtil.getDrawable("usercenter"));
        ivButForum.setImageResource(ResUtil.getDrawable("gring"));
        ivButShot.setImageResource(ResUtil.getDrawable("screenshot"));
        ivSplit0.setImageResource(ResUtil.getDrawable("line"));
        ivSplit1.setImageResource(ResUtil.getDrawable("line"));
        ivOutFrame.setImageResource(ResUtil.getDrawable("box_left_outside"));

        relButtonBox.setVisibility(View.GONE);
        viewShadow.setBackgroundResource(ResUtil.getDrawable("close_float_button_view_bg"));
        ivCloseFloating.setImageResource(ResUtil.getDrawable("close2"));
        
    }

    /**
     * Restores the full-size round look and alpha 1, undoing both the idle half-arc and the
     * smaller handle size used while the bar is open; it runs on every touch down.
     */
    private void resetFloatButton() {
        LayoutParams lp = new LayoutParams(_d2pFloatSize, _d2pFloatSize);
        lp.gravity = Gravity.BOTTOM  |Gravity.CENTER_HORIZONTAL;
        ivFloat.setImageResource(ResUtil.getDrawable("tip1"));
        ivFloat.setLayoutParams(lp);

        // The alpha reset and layout push run through the handler rather than inline.
        handler.sendEmptyMessage(PROCESS_TO_RESET_ALPHA);
    }

    /**
     * Rebuilds the bar each time it opens. The slots are cleared first and camera mode is applied,
     * then isShowG sets visibility, isShowCamera overrides it, and the buttons are placed by side.
     * For example, on the right with isShowG true and isShowCamera false, only the forum, split1
     * and user buttons remain visible.
     */
    private void refreshFloatSubButtons() {
        LayoutParams lp = new LayoutParams(_d2pSize, _d2pSize);
        lp.gravity = Gravity.BOTTOM |Gravity.CENTER_HORIZONTAL;

        // 重新装载子按钮 摄屏模式下只显示拍摄按钮
        linPlaceHolder0.removeAllViews();
        // Clearing both slots first means each button has no parent before it is re-added below,
        // because a view can sit in only one parent.
        linPlaceHolder1.removeAllViews();
        if (_camMode) {
            linPlaceHolder0.addView(ivButCamera);
            linPlaceHolder1.setVisibility(View.GONE);
            ivButForum.setVisibility(View.GONE);
            ivSplit0.setVisibility(View.GONE);
            ivSplit1.setVisibility(View.GONE);
        } else {
            linPlaceHolder1.setVisibility(View.VISIBLE);
            ivButForum.setVisibility(View.VISIBLE);
            ivSplit0.setVisibility(View.VISIBLE);
            ivSplit1.setVisibility(View.VISIBLE);
        }
        // 以下情况对截屏按钮的影响优先级高于摄屏模式 
        if (!MtConfig.isShowG) {
            // Without the forum, only the user button survives; the slot holding it depends on the
            // side: slot 1 on the right and slot 0 on the left.
            ivButForum.setVisibility(View.GONE);
            ivButShot.setVisibility(View.GONE);
            ivSplit0.setVisibility(View.GONE);
            ivSplit1.setVisibility(View.GONE);
            if (!isLeft) {
                linPlaceHolder0.setVisibility(View.GONE);
                if (!_camMode) {
                    linPlaceHolder1.setVisibility(View.VISIBLE);
                }
            } else {
                linPlaceHolder1.setVisibility(View.GONE);
                linPlaceHolder0.setVisibility(View.VISIBLE);
            }
        } else {
            if (!_camMode) {
                ivButForum.setVisibility(View.VISIBLE);
                ivSplit0.setVisibility(View.VISIBLE);
                ivSplit1.setVisibility(View.VISIBLE);
            }
            ivButShot.setVisibility(View.VISIBLE);
            if (!isLeft) {
                linPlaceHolder0.setVisibility(View.VISIBLE);
            } else {
                if (!_camMode) {
                    linPlaceHolder1.setVisibility(View.VISIBLE);
                }
            }
        }
        // Hiding the screenshot button removes its slot and the split line next to it, leaving one
        // split line only if the forum is still shown.
        if (!MtConfig.isShowCamera) {
            ivButShot.setVisibility(View.GONE);
            if (!isLeft) {
                linPlaceHolder0.setVisibility(View.GONE);
                if (!_camMode) {
                    linPlaceHolder1.setVisibility(View.VISIBLE);
                }
                ivSplit0.setVisibility(View.GONE);
                if (MtConfig.isShowG) {
                    ivSplit1.setVisibility(View.VISIBLE);
                }
            } else {
                linPlaceHolder0.setVisibility(View.VISIBLE);
                linPlaceHolder1.setVisibility(View.GONE);
                if (MtConfig.isShowG) {
                    ivSplit0.setVisibility(View.VISIBLE);
                }
                ivSplit1.setVisibility(View.GONE);
            }
        }

        // The left bar puts the user button outermost in slot 0, and the right bar mirrors this,
        // so the user button always sits farthest from the ball.
        if (isLeft){
            ivFloat.setImageResource(ResUtil.getDrawable("mode_back_left"));
            if (!_camMode) {
                linPlaceHolder0.addView(ivButUser);
                linPlaceHolder1.addView(ivButShot);
            }

            // The margins and padding are mirrors of the right-side values below, which keeps the
            // ball end of the bar aligned with the ball.
            LayoutParams llp = (LayoutParams) linButtons.getLayoutParams();
            llp.setMargins(Utils.dip2px(getContext(),34), 0, Utils.dip2px(getContext(),21), 0);
            linButtons.setLayoutParams(llp);

            linButtons.setBackgroundResource(ResUtil.getDrawable("box_left_middle"));
            linButtons.setPadding(Utils.dip2px(getContext(),26), 0, 0, 0);

            LayoutParams rlp = (LayoutParams) relButtonWrapper.getLayoutParams();
            rlp.gravity = Gravity.LEFT;
            relButtonWrapper.setLayoutParams(rlp);

            LayoutParams rrlp = (LayoutParams) ivOutFrame.getLayoutParams();
            rrlp.gravity = Gravity.RIGHT;
            ivOutFrame.setImageResource(ResUtil.getDrawable("box_left_outside"));
            ivOutFrame.setLayoutParams(rrlp);

        } else {
            ivFloat.setImageResource(ResUtil.getDrawable("mode_back_right"));

            Log.i("tag","rightShow:" + _camMode);
            //判断是否为摄屏状态
            if (!_camMode){
                linPlaceHolder0.addView(ivButShot);
                linPlaceHolder1.addView(ivButUser);
            }

            LayoutParams llp = (LayoutParams) linButtons.getLayoutParams();
            llp.setMargins(Utils.dip2px(getContext(),21), 0, Utils.dip2px(getContext(),34), 0);
            linButtons.setLayoutParams(llp);

            linButtons.setBackgroundResource(ResUtil.getDrawable("box_right_middle"));
            linButtons.setPadding(0, 0, Utils.dip2px(getContext(),26), 0);

            LayoutParams rlp = (LayoutParams) relButtonWrapper.getLayoutParams();
            rlp.gravity = Gravity.RIGHT;
            relButtonWrapper.setLayoutParams(rlp);

            LayoutParams rrlp = (LayoutParams) ivOutFrame.getLayoutParams();
            rrlp.gravity = Gravity.LEFT;
            ivOutFrame.setImageResource(ResUtil.getDrawable("box_right_outside"));
            ivOutFrame.setLayoutParams(rrlp);
        }

        // While the bar is open the ball shrinks to the sub-button size and uses the back-arrow
        // image for its side.
        ivFloat.setLayoutParams(lp);
    }

    /**
     * Ignored mid-drag. The bar's contents are rebuilt before the animation starts so that it
     * animates the final layout.
     */
    private void showSubButtons() {
        if (isMove) return;
        
        Message msg = handler.obtainMessage();
        msg.what = PROCESS_TO_SET_FLOAT_SIZE;
        msg.obj = Utils.dip2px(getContext(), 212);
        handler.sendMessage(msg);
        
        refreshFloatSubButtons();
        
        showSubButtonsAnim();

        // Shown after the animation is started, so the box stays visible even though it was GONE
        // while collapsed.
        relButtonBox.setVisibility(View.VISIBLE);

        _subButtonsShown = true;
    }

    /**
     * The horizontal scale from half width applies only on the left; with the default pivot at the
     * left edge, the bar grows out from the ball there, while the right side only fades in over
     * 200 ms.
     */
    private void showSubButtonsAnim() {
        relButtonBox.clearAnimation();

        ScaleAnimation ani = new ScaleAnimation(0.5f, 1f, 1f, 1f);
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet aniSet = new AnimationSet(true);
        if(isLeft){
            aniSet.addAnimation(ani);
        }
        aniSet.addAnimation(aa);
        aniSet.setDuration(200);
        aniSet.setAnimationListener(floatAnim);

        relButtonBox.startAnimation(aniSet);
    }

    /**
     * The flag is cleared first so that floatAnim's end callback hides the box. The left side
     * animates out, while the right side hides at once without animation.
     */
    private void hideSubButtons() {
        fadeVal = 0;
        _subButtonsShown = false;
        if (isLeft) {
            hideSubButtonsAnim();
            
            Message msg = handler.obtainMessage();
            msg.what = PROCESS_TO_SET_FLOAT_SIZE;
            msg.obj = ivFloat.getWidth();
            handler.sendMessage(msg);
        } else {
            relButtonBox.setVisibility(View.GONE);
        }
    }

    private void blowupAnim(final View view) {
        final int width = view.getWidth();
        final ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setFloatValues(view.getWidth(), ivFloat.getWidth());
        objectAnimator.setDuration(5000);

        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) objectAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value.intValue();
                view.setLayoutParams(layoutParams);
                Log.i("tag", "onAnimationUpdate:" + value);
                Message msg = handler.obtainMessage();
                msg.what = PROCESS_TO_SET_FLOAT_SIZE;
                msg.obj = layoutParams.width;
                handler.sendMessage(msg);
            }
        });

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(GONE);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = width;
                view.setLayoutParams(layoutParams);
                
                Message msg = handler.obtainMessage();
                msg.what = PROCESS_TO_SET_FLOAT_SIZE;
                msg.obj = LayoutParams.WRAP_CONTENT;
                handler.sendMessage(msg);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * Runs for 200 ms, after which floatAnim sets the box to GONE and makes the ball visible.
     */
    private void hideSubButtonsAnim() {
        ScaleAnimation ani = new ScaleAnimation(1f, 0.0f, 0.0f, 0.0f);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        AnimationSet aniSet = new AnimationSet(true);
        aniSet.addAnimation(ani);
        aniSet.addAnimation(aa);
        aniSet.setDuration(200);
        aniSet.setAnimationListener(floatAnim);

        relButtonBox.startAnimation(aniSet);
    }

    // 设置监听器
    private void initEvent() {
        // onTouch returns false, so the click and long-click listeners still receive the same
        // gestures.
        ivFloat.setOnTouchListener(this);
        ivFloat.setOnClickListener(clickFloat);
        ivFloat.setLongClickable(true);
        ivFloat.setOnLongClickListener(clickFloatLong);

        ivButUser.setOnClickListener(clickUser);
        ivButForum.setOnClickListener(clickForum);
        ivButShot.setOnClickListener(clickShot);
        ivButCamera.setOnClickListener(clickCam);
    }

    /**
     * Returns true for guest accounts after showing an upgrade dialog, and every caller then skips
     * its action. The dialog's confirm action opens the passport screen in register-bind mode.
     */
    private boolean accountUpgrade() {
        MtCore.log.i("account upgrade tips.");
        boolean hasTips = MtCore.instance().isGuest();
        if (hasTips) {
            // 游客账号提示升级
            MtCore.log.i("account upgrade tips. show");
            MtCore.instance().showDialog(mContext, mContext.getString(ResUtil.getString("tips_dialog_account_upgrade")), mContext.getString(ResUtil.getString("mtp_bind_upgrade_text")), true, new Runnable() {
                @Override
                public void run() {
                    // 提示账号没有绑定
                    Intent intent =null;
                    intent = new Intent(mContext,MTPPassportRootAty.class);
                    intent.setAction(Defines.INTENT_ACTION_REGISTER_BIND);
                    mContext.startActivity(intent);
                }
            });
        }
        return hasTips;
    }

    private void checkForumIsMaintenance(final Callable func) {
        MtCore.log.i("check forum status.");
        // Every shortcut that calls this waits for the status request; an HTTP 503 shows the
        // server's message field, and any other status runs the given action.
        HttpUtil.get(HttpContants.getGUrl(HttpContants.G_CHECK_STATUS), new HttpResponseHandler() {
            @Override
            public void onResponse(String url, int httpcode, String response) throws JSONException {
                MtCore.log.i("response, url: " + url + ", httpCode:" + httpcode + ", response:" + response);
                try {
                    if (httpcode == 503) {
                        JSONObject json = new JSONObject(response);
                        MtCore.instance().showDialog(getContext(), json.getString("message"), getContext().getString(ResUtil.getString("mtp_user_center_button_sure")), true, null);
                    } else {
                        MtCore.log.i("process...");
                        // Exceptions from the JSON parse or from the action itself are caught
                        // below and shown to the player.
                        func.call();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    HandleException.showWrong(mContext, e.toString());
                }
            }
        });
    }

    /**
     * Collapsing and re-expanding makes refreshFloatSubButtons rebuild the bar for the current
     * value of _camMode.
     */
    private void switchCamMode() {
        hideSubButtons();
        showSubButtons();
    }

    // 悬浮球点击移动功能
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {

        // Drags the ball, shows the close area on long drags, and on release or cancel closes the
        // ball or snaps it to an edge and restarts the idle countdown.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录开始位置
                Log.i(TAG, "ACTION_DOWN.Floating");

                // Each gesture starts as a tap until both axes have moved.
                isMove = false;
                mTouchStartX = (int) event.getRawX();
                mTouchStartY = (int) event.getRawY();
                mStartX = (int) event.getX();
                mStartY = (int) event.getY();
                // Touching wakes the ball from its idle half-arc look at once.
                resetFloatButton();

                // Press start time, used for the 0.3-second drag and tap rules.
                st = System.nanoTime();
                break;

            case MotionEvent.ACTION_MOVE:
                mTouchCurrentX = (int) event.getRawX();
                mTouchCurrentY = (int) event.getRawY();
                // 断触点移动超过两像素再做移动 以防单次点击会轻微移动
                if (Math.abs(mTouchStartX - mTouchCurrentX) > 1) {
                    // Any horizontal motion breaks the edge lock, so the release may slide the
                    // ball again.
                    floatingKeepBySide = false;
                    // Both axes must differ by more than 1 pixel from the last anchor before the
                    // ball moves. From (500,800), a move to (501,850) does nothing, but (503,870)
                    // shifts it by 3 and 70.
                    if (Math.abs(mTouchStartY - mTouchCurrentY) > 1) {
                        isMove = true;
                        wmParams.x += mTouchCurrentX - mTouchStartX;
                        wmParams.y += mTouchCurrentY - mTouchStartY;
                        if (mFrameGroupParams != null) {
                            if (isLeft) {
                                mFrameGroupParams.leftMargin = wmParams.x;
                                mFrameGroupParams.rightMargin = 0;
                            } else {
                                mFrameGroupParams.leftMargin = 0;
                                mFrameGroupParams.rightMargin = _screenWidth - wmParams.x - ivFloat.getWidth();
                            }
                            
                            mFrameGroupParams.topMargin = wmParams.y;
                        }
                        if(mRelativeGroupParams != null){
                            if (isLeft) {
                                mRelativeGroupParams.leftMargin = wmParams.x;
                                mRelativeGroupParams.rightMargin = 0;
                            } else {
                                
                                mRelativeGroupParams.rightMargin = _screenWidth - wmParams.x - ivFloat.getWidth();
                                mRelativeGroupParams.leftMargin = 0;
                            }

                            mRelativeGroupParams.topMargin = wmParams.y;
                        }
                        updateFloatViewLayout();
                        // Moving the anchor to the current point makes each later move apply only
                        // the new delta.
                        mTouchStartX = mTouchCurrentX;
                        mTouchStartY = mTouchCurrentY;
                    }
                }
                // The elapsed time is checked on every move event, measured from the press in st.
                long endTime = System.nanoTime();
                long runTime = endTime - st;// 按下持续时间
                float runTimes = (float) runTime / (1000 * 1000 * 1000); // 转化为秒
                // 超过0.3S还在滑动的话 执行帷幕显示
                if (runTimes > 0.3f) {
                    viewHiddenArea.setVisibility(View.VISIBLE);
                    hideAreaShow = true;
                    // The bar closes while the ball is being dragged toward the close area.
                    if (_subButtonsShown) {
                        hideSubButtons();
                    }
                }
                
                break;

            // There is no break here, so a release also runs the edge-snap and timer steps under
            // ACTION_CANCEL.
            case MotionEvent.ACTION_UP:
                if (hideAreaShow) {
                    // The close button's bounds are measured only while the cached width is still
                    // 0, so they are read once.
                    if (hiddenAreaLocationWidth == 0) {
                        hiddenAreaLocationWidth = ivCloseFloating.getWidth();
                        hiddenAreaLocationHeight = ivCloseFloating.getHeight();
                        ivCloseFloating.getLocationOnScreen(hiddenAreaLocation);
                    }
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Strict comparisons mean a release exactly on the close button's border does
                    // not close the ball.
                    if (mTouchCurrentX > hiddenAreaLocation[0] && mTouchCurrentX < hiddenAreaLocation[0] + hiddenAreaLocationWidth) {
                        if (mTouchCurrentY > hiddenAreaLocation[1] && mTouchCurrentY < hiddenAreaLocation[1] + hiddenAreaLocationHeight) {
                            // Records that the player closed the ball; hideFloating only hides the
                            // views and does not remove them.
                            MtConfig.isShowFloat = false;
                            this.hideFloating();
                        }
                    }
                }
            case MotionEvent.ACTION_CANCEL:
                Log.i(TAG, "ACTION_UP.Floating");

                // Integer division happens before the float conversion, so a width of 1081 gives a
                // half of 540.
                float halfScreen = _screenWidth / 2;
                Log.i(TAG, "halfScreen: " + halfScreen);

                int target = 0;
                // The side is chosen from the release point, not the ball's left edge; on the
                // right, the target is the screen width minus the touched view's width.
                if (event.getRawX() < halfScreen) {
                    Log.i(TAG, "floatWindow final position is left screen.");
                    target = 0;
                    isLeft = true;
                } else {
                    Log.i(TAG, "floatWindow final position is right screen." + v.getWidth());
                    isLeft = false;
                    target = _screenWidth - v.getWidth();
                }

                // A slide starts only after a drag has broken the edge lock and the ball's right
                // edge is farther than the touch slop from the screen edge. For example, 1080 -
                // (700 + 160) = 220 is greater than a slop of 24, so it slides.
                if (!floatingKeepBySide && (_screenWidth - (wmParams.x + viewFloating.getWidth()) > mMoveJudgeValue)) {
                    Log.i("tag", "autoBySide");
                    // The raw X is autoboxed to Integer, which the handler unboxes as the slide's
                    // starting x.
                    autoBySide((int) event.getRawX(), target);
                }

                // A press shorter than 0.3 s leaves _floatCanClick true, so the click that follows
                // this release is accepted.
                double endTime2 = System.nanoTime();
                double runTime2 = endTime2 - st;// 按下持续时间
                // 短按才允许点击
                _floatCanClick = runTime2 / (1000 * 1000 * 1000) < 0.3;// 转为秒

                timerForHide();

                // Every release hides the close area, whether or not the ball was dropped on it.
                viewHiddenArea.setVisibility(View.GONE);
                hideAreaShow = false;
                mTouchStartY = mTouchStartX = 0;
                break;
        }

        return false;
    }

    /**
     * startX must be a boxed int, because the PROCESS_MOVE_SIDE handler casts it straight to int.
     */
    private void autoBySide(Object startX, int pos) {
        Message msg = handler.obtainMessage();
        msg.what = PROCESS_MOVE_SIDE;
        msg.obj = startX;
        // endPos is set before the message is sent because move2Side reads it as the stop point.
        endPos = pos;
        Log.i("tag", "moveToSideTarget:" + endPos);
        msg.sendToTarget();
    }

    /**
     * Sets the starting spot: right edge, 80% of the free height down. On a 1080×1920 screen with
     * a 183-pixel ball, this gives left 897 and top (1920 - 183) × 0.8 = 1389.6, truncated to
     * 1389.
     */
    public void initShowing() {
        left = _screenWidth - _d2pFloatSize;
        top = (int) ((_screenHeight - _d2pFloatSize) * 0.8f);
        wmParams.width = LayoutParams.WRAP_CONTENT;
        // The height stays at the ball's size, so the window or group slot is never taller than
        // the ball.
        wmParams.height = _d2pFloatSize;
        wmParams.x = left;
        wmParams.y = top;

        float halfScreen = _screenWidth / 2;
        if (mFrameGroupParams != null) {
            mFrameGroupParams.width = LayoutParams.WRAP_CONTENT;
            mFrameGroupParams.height = _d2pFloatSize;

            mFrameGroupParams.topMargin = top;

            if (left < halfScreen) {
                mFrameGroupParams.gravity = Gravity.LEFT;
            } else {
                mFrameGroupParams.gravity = Gravity.RIGHT;
            }
            mFrameGroupParams.leftMargin = 0;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.width = LayoutParams.WRAP_CONTENT;
            mRelativeGroupParams.height = _d2pFloatSize;

            mRelativeGroupParams.topMargin = top;

            if (left < halfScreen) {
                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            mRelativeGroupParams.leftMargin = 0;
        }
        // Gives the same side as the gravity chosen above, so later snaps and bar layouts match
        // the starting edge.
        if (left < halfScreen) {
            isLeft = true;
        } else {
            isLeft = false;
        }

        resetFloatButton();

        // Makes sure the bar starts collapsed.
        hideSubButtons();

        updateFloatViewLayout();

        // Starts the idle countdown so the ball dims after about three seconds if left untouched.
        timerForHide();

        _initShow = true;
    }

    public void showFloating() {
        // The starting position is set only on the first show; later shows keep the last position.
        if (!_initShow) {
            initShowing();
        }
        MtCore.log.i("showFloating:" + _d2pFloatSize);
        
        // The ball's square size is reset on every show, replacing any handle or half-arc sizing.
        LayoutParams lp = new LayoutParams(_d2pFloatSize, _d2pFloatSize);
        ivFloat.setLayoutParams(lp);

        viewFloating.setVisibility(View.VISIBLE);

        // Snaps the ball to the right edge, but only once until clearFloatLocation is called.
        initFloatingShow();

        sizeChangeInit = true;
    }

    /**
     * Guarded by isFloatingShowDataInit, so the right-edge snap happens once per
     * clearFloatLocation call.
     */
    private void initFloatingShow() {
        if (this.isFloatingShowDataInit) return;
        this.isFloatingShowDataInit = true;

        // Before the ball has been laid out its width is 0, which makes x the full screen width;
        // the group params instead rely on right gravity with zero margins.
        wmParams.x = getScreenWidth() - ivFloat.getWidth();
        isLeft = false;

        if (mFrameGroupParams != null) {
            mFrameGroupParams.leftMargin = 0;
            mFrameGroupParams.rightMargin = 0;
            mFrameGroupParams.gravity = Gravity.RIGHT;
        }
        if (mRelativeGroupParams != null) {
            mRelativeGroupParams.leftMargin = 0;
            mRelativeGroupParams.rightMargin = 0;
            mRelativeGroupParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        updateFloatViewLayout();
    }

    /**
     * Lets the next showFloating snap the ball to the right edge again.
     */
    public void clearFloatLocation() {
        this.isFloatingShowDataInit = false;
    }

    /**
     * Re-reads the screen size on rotation and keeps y. A right-side ball gets x equal to the new
     * screen width, while a left-side ball keeps its old x; orientations other than landscape and
     * portrait change only the stored size.
     */
    public void screenChange(Configuration newConfig) {
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        // Unlike init, no navigation bar height is added here.
        _screenWidth = metrics.widthPixels;
        _screenHeight = metrics.heightPixels;

        Log.i(TAG, "onConfigurationChanged, sw:" + _screenWidth + ", sh:" + _screenHeight);

        int x = wmParams.x;
        int y = wmParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:

                if (!isLeft) {
                    wmParams.x = _screenWidth;
                    wmParams.y = y;
                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = _screenWidth;
                        mFrameGroupParams.topMargin = y;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = _screenWidth;
                        mRelativeGroupParams.topMargin = y;
                    }
                } else {

                    wmParams.x = x;
                    wmParams.y = y;
                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = x;
                        mFrameGroupParams.topMargin = y;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = x;
                        mRelativeGroupParams.topMargin = y;
                    }
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                if (!isLeft) {
                    wmParams.x = _screenWidth;
                    wmParams.y = y;
                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = _screenWidth;
                        mFrameGroupParams.topMargin = y;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = _screenWidth;
                        mRelativeGroupParams.topMargin = y;
                    }
                } else {

                    wmParams.x = x;
                    wmParams.y = y;
                    if (mFrameGroupParams != null) {
                        mFrameGroupParams.leftMargin = x;
                        mFrameGroupParams.topMargin = y;
                    }
                    if (mRelativeGroupParams != null) {
                        mRelativeGroupParams.leftMargin = x;
                        mRelativeGroupParams.topMargin = y;
                    }
                }
                break;
        }

        // Clearing the drag anchors stops a gesture in progress across the rotation from applying
        // a stale delta.
        mTouchStartX = mTouchStartY = 0;

        // The layout push runs through the handler after the new coordinates are set.
        handler.sendEmptyMessage(PROCESS_TO_RESET_FLOAT);
    }

    /**
     * Read fresh from the Activity's resources on each call rather than from the cached
     * _screenWidth.
     */
    private int getScreenWidth() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
    /**
     * Without a root group the close area gets its own WindowManager window; otherwise it goes
     * into the group. At most one group may be set, because adding a view that already has a
     * parent throws IllegalStateException.
     */
    private void addFloatHiddenView() {
        if(!this.getIsRootViewShow()) {
            mWindowManager.addView(viewHiddenArea,wmParams);
        }

        if(mShowFloatFrameGroup!=null) {
            mShowFloatFrameGroup.addView(viewHiddenArea,mFrameHideGroupParams);
        }
        if(mShowFloatRelativeGroup!=null){
            mShowFloatRelativeGroup.addView(viewHiddenArea,mRelativeHideGroupParams);
        }
    }
    
    /**
     * Uses the same routing as addFloatHiddenView, with the ball's own group params.
     */
    private void addFloatView() {
        if(!this.getIsRootViewShow()) {
            mWindowManager.addView(viewFloating,wmParams);
        }
        
        if(mShowFloatFrameGroup!=null) {
            mShowFloatFrameGroup.addView(viewFloating,mFrameGroupParams);
        }
        if(mShowFloatRelativeGroup!=null){
            mShowFloatRelativeGroup.addView(viewFloating,mRelativeGroupParams);
        }
    }

    /**
     * Pushes the current params to every container in use. If that throws, for example because the
     * view is not attached to the current WindowManager, it reports the error, refreshes the
     * WindowManager from mContext and retries once, and a second failure is only printed.
     */
    private void updateFloatViewLayout() {
        try {
            if(!this.getIsRootViewShow()) {
                mWindowManager.updateViewLayout(viewFloating,wmParams);
            }

            if(mShowFloatFrameGroup!=null){
                mShowFloatFrameGroup.updateViewLayout(viewFloating,mFrameGroupParams);
            }
            if(mShowFloatRelativeGroup!=null){
                mShowFloatRelativeGroup.updateViewLayout(viewFloating,mRelativeGroupParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HandleException.showWrong(mContext,e.toString());
            initRootView(mContext);
            try {
                if(!this.getIsRootViewShow()) {
                    mWindowManager.updateViewLayout(viewFloating,wmParams);
                }

                if(mShowFloatFrameGroup!=null){
                    mShowFloatFrameGroup.updateViewLayout(viewFloating,mFrameGroupParams);
                }
                if(mShowFloatRelativeGroup!=null){
                    mShowFloatRelativeGroup.updateViewLayout(viewFloating,mRelativeGroupParams);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Cancels the three repeating runnables before removing the windows, so no pending step
     * touches a removed view. Views inside a root group are not removed here.
     */
    public void destroyFloating() {
        handler.removeCallbacks(move2Side);
        handler.removeCallbacks(time2hide);
        handler.removeCallbacks(fadeIn);
        if (!this.getIsRootViewShow()) {
            // The parent check skips views that were never added or were already removed, since
            // removeView would throw for them.
            if (viewHiddenArea.getParent() != null) mWindowManager.removeView(viewHiddenArea);
            if (viewFloating.getParent() != null) mWindowManager.removeView(viewFloating);
        }
    }

    /**
     * Hides the ball and the close area while keeping them attached, so showFloating can make the
     * ball visible again.
     */
    public void hideFloating() {
        viewFloating.setVisibility(View.GONE);
        viewHiddenArea.setVisibility(View.GONE);
        hideAreaShow = false;
    }
    
    /**
     * 以下为悬浮球消失场景判断
     */
    // 悬浮球消失用蒙版图像
    View viewHiddenArea;
    
    // 按下悬浮球的时间（纳秒）
    long st;

    // 判断是否拿rootview创建成功
    private boolean getIsRootViewShow() {
        // True when either static root group is set; every add, update and remove uses this to
        // choose between the group and the WindowManager.
        if(mShowFloatFrameGroup != null){
            return true;
        } else if(mShowFloatRelativeGroup != null) {
            return true;
        }
        return false;
    }
}
