package com.mirenix.zyousdk.passport.ui;

import android.content.Context;

/**
 * The server's announcement shown after init, with one confirm button.
 */
public class MTPAnnouncementDialog extends MTPDialog {

    public MTPAnnouncementDialog(Context context, String text, boolean cancelable) {
        super(context, text, "", cancelable);
    }
}
