/*
 * Builds, but does not show, a title-less dialog holding only a spinner; the caller shows and
 * dismisses it.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * The loading dialog: a modal spinner.
 */
public class LoadingDialog {

    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        // Back can't close it, so only the caller's dismiss ends it.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // A transparent background leaves only the spinner visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
