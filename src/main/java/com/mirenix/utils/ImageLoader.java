/*
 * Loads a URL's bitmap on a new thread, then sets it on the main thread. The view's tag records
 * which URL it currently wants. If the load fails, the default picture that was set first stays in
 * place.
 */
package com.mirenix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from a URL into an ImageView in the background; the default picture shows while
 * it loads and when it fails.
 */
public class ImageLoader {

    private final int defaultDrawableId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, int defaultDrawableId) {
        this.defaultDrawableId = defaultDrawableId;
    }

    public void disPlayImage(final String url, final ImageView imageView) {
        imageView.setImageResource(defaultDrawableId);
        // If the view is asked for another URL before this load ends, the tag no longer matches
        // and the late bitmap is dropped.
        imageView.setTag(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(url).openStream()) {
                    // A decode failure or a network error leaves bitmap null, so the default
                    // picture remains.
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                }
                final Bitmap loaded = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null && url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        }).start();
    }
}
