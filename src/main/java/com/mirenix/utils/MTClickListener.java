package com.mirenix.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops a repeated click on the same listener within half a second.
 */
public abstract class MTClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL = 500;
    private long lastClick;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < MIN_INTERVAL) {
            return;
        }
        lastClick = now;
        onMTClick(v);
    }

    public abstract void onMTClick(View v);
}
