/*
 * Drives ZYouSDK.init with SdkTestBase's test server, activity, callback and event log under
 * Robolectric, and checks three outcomes: a server announcement shown in a dialog with MtConfig's
 * init and float flags set, a refused app key reported as onInit(-1), and an empty app key that
 * gives no callback.
 */
package com.mirenix.zyousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.mirenix.zyousdk.model.MtConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZYouSDKInitTest extends SdkTestBase {

    @Test
    public void initShowsTheAnnouncementAndReportsSuccess() throws Exception {
        // The pipe in the announcement must come out as a line break in the dialog text.
        server.announcement = "Maintenance at 3:00|Thanks for playing";
        server.floatButton = true;
        initSdk();

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(activity.getResources().getIdentifier("tv_content", "id", activity.getPackageName()));
        assertEquals("Maintenance at 3:00\nThanks for playing", text.getText().toString());
        assertTrue(MtConfig.isShowFloat);
        assertTrue(MtConfig.isInit);
    }

    @Test
    public void initWithAKeyTheServerRefusesReportsFailure() throws Exception {
        ZYouSDK.getInstance().init(activity, setting().setAppKey("wrong-key"), callback);
        waitFor(() -> events.contains("onInit(-1)"));
        assertFalse(MtConfig.isInit);
    }

    @Test
    public void initWithNoAppKeyNeitherCrashesNorCallsBack() throws Exception {
        ZYouSDK.getInstance().init(activity, setting().setAppKey(""), callback);
        // Without this pause, the empty-event check could pass only because a callback had not
        // arrived yet.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(events.isEmpty());
    }
}
