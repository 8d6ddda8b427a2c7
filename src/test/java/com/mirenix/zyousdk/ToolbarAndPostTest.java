/*
 * Covers the floating toolbar over ZyouSdkBaseMainActivity and the post, mosaic and album screens.
 * startGame turns on the server's float button, starts the Unity main activity, fires
 * UnityCallJava.onUnityStart and logs in as an account or as a guest. Toolbar views are then found
 * by scanning every root view the window manager holds. The post tests attach SharePictureActivity
 * to main as a fragment and supply pictures through setImageByShotScreenThread or the album. The
 * static SharePictureActivity.screenShoot carries the picture between the post, mosaic and album
 * screens, so openPostScreen clears it first.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirenix.c_android.UnityCallJava;
import com.mirenix.c_android.ZyouSdkBaseMainActivity;
import com.mirenix.utils.WidgetLikeAnim;
import com.mirenix.zyousdk.member.ui.MTPUsercenterRootAty;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating toolbar over the Unity main activity, and the post, mosaic and album screens. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarAndPostTest extends SdkTestBase {

    /**
     * The Unity main activity; toolbar lookups go through its window manager.
     */
    private ZyouSdkBaseMainActivity main;

    private void startGame(boolean asGuest) throws Exception {
        // The server is told to offer the float button before the main activity starts.
        server.floatButton = true;
        server.addAccount("player01", "secret12");
        main = startUnityMain();
        UnityCallJava.onUnityStart();
        // Login waits until MtConfig.mtUserInfo exists and holds an ik value.
        waitFor(() -> com.mirenix.zyousdk.model.MtConfig.mtUserInfo != null && com.mirenix.zyousdk.model.MtConfig.mtUserInfo.getIk() != null);
        if (asGuest) {
            ZYouSDK.getInstance().login(main, true);
            // isLogin is set when the login starts: wait for the guest's login key as well
            waitFor(() -> com.mirenix.zyousdk.model.MtConfig.isLogin && !android.text.TextUtils.isEmpty(com.mirenix.zyousdk.model.MtConfig.mtUserInfo.getLk()));
        } else {
            logInAs("player01", "secret12");
        }
    }

    /** The toolbar's view in the window, or null while it has none. */
    private View toolbar(String name) {
        // The shadow lists each root view added to the window manager; the first root holding the
        // id wins, and null means the toolbar has no view yet.
        ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
        for (View root : windows.getViews()) {
            View found = root.findViewById(id(name));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean toolbarShown() {
        View ball = toolbar("iv_float");
        // The toolbar counts as shown only when the ball exists and its grandparent is VISIBLE.
        return ball != null && ((View) ball.getParent().getParent()).getVisibility() == View.VISIBLE;
    }

    /** The panel's one shown button: the user button, as the forum and screenshot ones are off. */
    private View userButton() {
        // Slots are searched in order; a child counts only when both the slot and the child are
        // visible, and each slot view must exist, since holder is used without a null check.
        for (String slot : new String[]{"lin_placeholder_0", "lin_placeholder_1"}) {
            ViewGroup holder = (ViewGroup) toolbar(slot);
            for (int i = 0; i < holder.getChildCount(); i++) {
                if (holder.getVisibility() == View.VISIBLE && holder.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return holder.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Lets more time pass than a button's guard against a double tap. */
    private static void later() {
        // Called between two clicks on the same button, so that the second click is not swallowed.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    @Test
    public void theToolbarShowsOpensTheUserCentreAndHides() throws Exception {
        startGame(false);
        UnityCallJava.showToolBar();
        waitFor(this::toolbarShown);

        // Tapping the ball opens the button box; the user button then starts the user centre
        // activity.
        toolbar("iv_float").performClick();
        waitFor(() -> toolbar("rel_button_box").getVisibility() == View.VISIBLE);
        userButton().performClick();
        assertEquals(MTPUsercenterRootAty.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A long press shows the close control, checked through its parent's visibility.
        toolbar("iv_float").performLongClick();
        assertEquals(View.VISIBLE, ((View) toolbar("iv_float_close").getParent()).getVisibility());

        UnityCallJava.hideToolBar();
        waitFor(() -> !toolbarShown());
        UnityCallJava.showToolBar();
        waitFor(this::toolbarShown);
        // Logout hides the toolbar just as hideToolBar does.
        UnityCallJava.logout();
        waitFor(() -> !toolbarShown());
    }

    @Test
    public void aGuestIsAskedToUpgradeInsteadOfTheUserCentre() throws Exception {
        startGame(true);
        UnityCallJava.showToolBar();
        waitFor(this::toolbarShown);
        toolbar("iv_float").performClick();
        waitFor(() -> toolbar("rel_button_box").getVisibility() == View.VISIBLE);
        // For a guest, the user button shows the upgrade dialog instead; confirming it starts the
        // register-and-bind action.
        userButton().performClick();
        assertEquals(main.getString(R.string.tips_dialog_account_upgrade), messageText());
        confirmDialog();
        assertEquals(com.mirenix.zyousdk.common.config.Defines.INTENT_ACTION_REGISTER_BIND,
                Shadows.shadowOf(main).getNextStartedActivity().getAction());
    }

    private SharePictureActivity openPostScreen() throws Exception {
        // Clearing the static picture first means the waits on screenShoot != null see only this
        // test's picture.
        SharePictureActivity.screenShoot = null;
        startGame(false);
        SharePictureActivity post = new SharePictureActivity();
        // commitAllowingStateLoss attaches the post fragment to main; the wait below holds until
        // its view exists.
        main.getFragmentManager().beginTransaction().add(post, "createPost").commitAllowingStateLoss();
        waitFor(() -> post.getView() != null);
        return post;
    }

    private static Bitmap picture() {
        // A 200 by 200 all-white bitmap, so that painted pixels can be told from untouched ones by
        // comparing against Color.WHITE.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void thePostScreenWantsATitleAndAPicture() throws Exception {
        SharePictureActivity post = openPostScreen();
        View form = post.getView();
        // With no title, the submit button shows the rule1 toast; with a title but no picture, it
        // shows rule2.
        form.findViewById(id("but_close")).performClick();
        assertEquals(main.getString(R.string.mtp_float_share_errTxt_rule1), ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) form.findViewById(id("titleEditText"))).setText("My best run");
        later();
        form.findViewById(id("but_close")).performClick();
        assertEquals(main.getString(R.string.mtp_float_share_errTxt_rule2), ShadowToast.getTextOfLatestToast());

        SharePictureActivity.setImageByShotScreenThread(picture());
        waitFor(() -> form.findViewById(id("closeImageButton")).getVisibility() == View.VISIBLE);
        ((android.widget.EditText) form.findViewById(id("titleEditText"))).setText("Hi");
        later();
        form.findViewById(id("but_close")).performClick();
        assertEquals(main.getString(R.string.tips_post_title_valid_text_limit), ShadowToast.getTextOfLatestToast());
    }

    private void stroke(View view, float x, float y) {
        // One short stroke: down at (x, y), then move and up at (x+5, y+5), 10 ms apart;
        // stroke(canvas, 20, 20) covers 20 to 25, which contains pixel (22, 22).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 5, y + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 5, y + 5, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMosaicScreenPaintsUndoesAndSavesBackToThePost() throws Exception {
        SharePictureActivity post = openPostScreen();
        post.getView().findViewById(id("but_mosaic")).performClick();
        // Without a picture, the mosaic button only shows the rule2 toast.
        assertEquals(main.getString(R.string.mtp_float_share_errTxt_rule2), ShadowToast.getTextOfLatestToast());
        later();
        SharePictureActivity.setImageByShotScreenThread(picture());
        waitFor(() -> SharePictureActivity.screenShoot != null);
        post.getView().findViewById(id("but_mosaic")).performClick();
        // The editor is built from the intent main started, so it receives what the mosaic button
        // sent.
        ScreenShootActivity editor = Robolectric.buildActivity(ScreenShootActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        MosaicView canvas = view(editor, "mosaicView");
        // Keeps the bitmap the post holds before editing, so the checks below read the pixels the
        // editor changed in it.
        Bitmap edited = SharePictureActivity.screenShoot;

        click(editor, "color3");
        stroke(canvas, 20, 20);
        stroke(canvas, 100, 100);
        // Revoke takes back the second stroke only: (22, 22) stays painted while (102, 102) stays
        // white.
        click(editor, "btnRevoke");
        click(editor, "but_save");
        assertTrue(editor.isFinishing());
        assertNotEquals(Color.WHITE, edited.getPixel(22, 22));
        assertEquals(Color.WHITE, edited.getPixel(102, 102));
        // Saving also writes the picture to MosaicView.savedPath, which must be a non-empty file.
        assertNotNull(MosaicView.savedPath);
        assertTrue(new File(MosaicView.savedPath).length() > 0);
    }

    @Test
    public void aLikeAnimationShownTwiceTakesEachOverlayAwayOnce() throws Exception {
        main = startUnityMain();
        // ResUtil is initialised with main before the animation is shown.
        com.mirenix.zyousdk.common.ResUtil.init(main);
        ShadowWindowManagerImpl windows = Shadow.extract(main.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE));
        int before = windows.getViews().size();
        WidgetLikeAnim anim = new WidgetLikeAnim();
        anim.show(main.getWindow().getDecorView(), main);
        anim.show(main.getWindow().getDecorView(), main);
        // Each show adds one overlay window, so two shows add two.
        assertEquals(before + 2, windows.getViews().size());
        // After ten seconds of main-looper time, both overlays are gone and the count returns to
        // its start.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(before, windows.getViews().size());
    }

    /** The gallery: one picture, as the media store lists it. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureFromTheAlbumGoesToThePost() throws Exception {
        openPostScreen();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 2000 by 1000 picture holds 2,000,000 pixels; the check below expects the post to hold
        // about half that.
        Bitmap big = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");

        AlbumChooseActivity album = Robolectric.buildActivity(AlbumChooseActivity.class).setup().get();
        // Setting up the album screen starts an ACTION_PICK request, which the test answers with a
        // media URI.
        Intent pick = Shadows.shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(album).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitFor(() -> SharePictureActivity.screenShoot != null);
        int pixels = SharePictureActivity.screenShoot.getWidth() * SharePictureActivity.screenShoot.getHeight();
        // 990,000 to 1,010,000 pixels allows for rounding, for example a picture near 1414 by 707.
        assertTrue(pixels <= 1010000 && pixels >= 990000);
    }
}
