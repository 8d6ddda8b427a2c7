/*
 * Shows a picture scaled to fit and records finger strokes over it in the picture's own pixel
 * coordinates. A touch-down fixes each stroke's paint from the current effect, colour and erase
 * switch, and later moves extend the newest stroke. onDraw refreshes the inverse matrix that
 * onTouchEvent uses, and save replays the same strokes onto a full-size bitmap. savedPath is
 * static, so every instance and every direct saveImageToGallery call shares it.
 */
package com.mirenix.zyousdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Paints on a picture with the finger: a solid colour, a mosaic grid, or an eraser that brings the
 * picture back. Each stroke can be undone; save draws the strokes into the picture and writes it to
 * a file, whose path is kept in savedPath.
 */
public class MosaicView extends View {

    public enum Effect {
        COLOR, GRID
    }

    /** The file written by the last save. */
    public static String savedPath;

    /**
     * Pixels per mosaic block side: setSrc shrinks the picture by this factor and stretches it
     * back.
     */
    private static final int GRID_SIZE = 16;
    /**
     * In picture pixels, since strokes are drawn through the fit matrix.
     */
    private static final float STROKE_WIDTH = 40f;

    private Bitmap src;
    private Bitmap grid;
    private Effect effect = Effect.COLOR;
    private int mosaicColor = 0xFF000000;
    private boolean erase;
    private final List<Stroke> strokes = new ArrayList<>();
    private final Matrix toView = new Matrix();
    private final Matrix toImage = new Matrix();

    private static class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(Paint paint) {
            this.paint = paint;
        }
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSrc(Bitmap bitmap) {
        src = bitmap;
        grid = null;
        if (bitmap != null) {
            // Integer division with a floor of 1: a 1000x800 picture shrinks to 62x50, and
            // filtering is off so no colours blend.
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / GRID_SIZE),
                    Math.max(1, bitmap.getHeight() / GRID_SIZE), false);
            // Stretching back unfiltered turns each small pixel into a flat block of about 16 px
            // (1000/62), and matching src's size keeps the grid shader aligned with the picture.
            grid = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), false);
        }
        // Old strokes go, since their coordinates belong to the previous picture.
        strokes.clear();
        invalidate();
    }

    public void setMosaicColor(int argb) {
        mosaicColor = argb;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    public void setErase(boolean erase) {
        this.erase = erase;
    }

    /** Undoes the last stroke. */
    public void revoke() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    /** Draws the strokes into the (mutable) picture and saves it; false when that can't be done. */
    public boolean save(Bitmap bitmap) {
        // Canvas needs a mutable bitmap; strokes use src coordinates, so the target should match
        // src's size.
        if (bitmap == null || !bitmap.isMutable()) {
            return false;
        }
        drawStrokes(new Canvas(bitmap));
        // Cleared first so that a path from an earlier save can't make this failed write look
        // successful.
        savedPath = null;
        saveImageToGallery(getContext(), bitmap);
        return savedPath != null;
    }

    /** Writes the picture as a JPEG file and keeps its path in savedPath. */
    public static void saveImageToGallery(Context context, Bitmap bitmap) {
        // Null when shared storage is unavailable, in which case the internal files dir is used.
        File dir = context.getExternalFilesDir("ScreenShoot");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "ScreenShoot");
        }
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Reached only if opening and compressing did not throw; any exception leaves
            // savedPath null.
            savedPath = file.getAbsolutePath();
        } catch (Exception e) {
            savedPath = null;
        }
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Erase takes precedence and paints the original picture back; GRID paints the same area
        // of the block picture.
        if (erase) {
            paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else if (effect == Effect.GRID) {
            paint.setShader(new BitmapShader(grid, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(mosaicColor);
        }
        return paint;
    }

    private void drawStrokes(Canvas canvas) {
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (src == null) {
            return;
        }
        // CENTER keeps the aspect ratio: a 1000x500 picture in a 500x500 view scales by 0.5 and
        // sits 125 px down, so a touch at (250, 250) maps to picture point (500, 250).
        toView.setRectToRect(new RectF(0, 0, src.getWidth(), src.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        toView.invert(toImage);
        canvas.save();
        canvas.concat(toView);
        canvas.drawBitmap(src, 0, 0, null);
        drawStrokes(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (src == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        toImage.mapPoints(point);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Stroke stroke = new Stroke(newPaint());
                stroke.path.moveTo(point[0], point[1]);
                // The zero-length segment lets a tap without movement still draw a round dot.
                stroke.path.lineTo(point[0], point[1]);
                strokes.add(stroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // With no stroke, for example after clear mid-gesture, moves are ignored.
                if (!strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).path.lineTo(point[0], point[1]);
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }
}
