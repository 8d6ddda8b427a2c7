/*
 * Reads the current GL viewport's pixels into a bitmap, turns it right way up and passes a mutable
 * copy on. It must run on the thread that holds the GL context.
 */
package com.mirenix.zyousdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Captures a Cocos2d-x game's screen on its GL thread and hands the picture to the post screen.
 */
public class ScreenShootListener {

    public static void doScreenShoot(Activity activity) {
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        int width = viewport[2];
        int height = viewport[3];
        if (width <= 0 || height <= 0) {
            return;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        // GL returns rows bottom-up as RGBA bytes, the byte order ARGB_8888 keeps in memory; a
        // 1920x1080 viewport needs 8,294,400 bytes.
        GLES20.glReadPixels(viewport[0], viewport[1], width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        upsideDown.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        // Scaling y by -1 mirrors the rows so the top of the screen comes first.
        flip.preScale(1, -1);
        SharePictureActivity.setImageByShotScreenThread(
                Bitmap.createBitmap(upsideDown, 0, 0, width, height, flip, false).copy(Bitmap.Config.ARGB_8888, true));
    }
}
