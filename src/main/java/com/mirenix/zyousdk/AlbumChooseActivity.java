/*
 * Opens the system image picker and passes the chosen picture on to SharePictureActivity.
 * onActCreate clears finishSignal, starts the picker and shows a tip toast. onActResult sets
 * finishSignal, resolves the picked URI to a file path through the media DATA column, decodes it
 * and rescales it to about one million pixels. A rescaled bitmap is saved through MosaicView and
 * that saved path is handed on; otherwise the original path is used. onActResume finishes the
 * activity once finishSignal is set.
 */
package com.mirenix.zyousdk;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.mirenix.utils.Utils;
import com.mirenix.zyousdk.common.ResUtil;
import com.mirenix.zyousdk.common.ui.BaseAty;

public class AlbumChooseActivity extends BaseAty {
    /**
     * Request code for the picker; onActResult ignores any result carrying a different code.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Static, so it is shared across instances; onActCreate resets it so a flag left by an earlier
     * instance does not close a new one at once.
     */
    private static boolean finishSignal;

    @Override
    protected void initView() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onActCreate(Bundle savedInstanceState) {
        finishSignal = false;

        log.i("onCreate");

        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AlbumChooseActivity.this,
                        getString(ResUtil.getString("mtp_float_album_choose_tips0")), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActPause() {

    }

    @Override
    protected void onActResume() {
        if (finishSignal)
            finish();
    }

    @Override
    protected void onActResult(int requestCode, int resultCode, Intent data) {
        log.i("onActivityResult in");

        if (requestCode == RESULT_LOAD_IMAGE)

            try {
                // Set before the result check, so a cancelled pick also ends this activity: the
                // result arrives before onActResume, which then calls finish.
                finishSignal = true;
                if (resultCode == RESULT_OK && data != null) {
                    // Get the Image from data
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Get the cursor
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Move to first row
                    cursor.moveToFirst();
                    log.i("onActivityResult 2");

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();
                    log.i("prepare to get image.");

                    Bitmap bm = BitmapFactory.decodeFile(imgDecodableString);

                    int size = bm.getHeight() * bm.getWidth();
                    log.i("changing size " + size);

                    float dest = 1000000f;// 100wan
                    // The square root turns the area ratio into a per-side factor, for example
                    // 4000x3000 = 12,000,000 pixels gives sqrt(1,000,000 / 12,000,000) ≈ 0.289,
                    // while 800x600 = 480,000 gives about 1.443.
                    float scale = (float) Math.sqrt(dest / size);
                    bm = Utils.BitmapChange(bm, scale);
                    int newSize = bm.getHeight() * bm.getWidth();
                    log.i("changing size " + newSize);

                    // A rescaled image is saved anew; otherwise the original file is used
                    if (size != newSize) {
                        // MosaicView.savedPath is read straight after saving, so the save has to
                        // come first.
                        MosaicView.saveImageToGallery(this, bm);
                        SharePictureActivity.self.setScreenshot(bm, MosaicView.savedPath);
                    } else {
                        SharePictureActivity.self.setScreenshot(bm, imgDecodableString);
                    }

                    finish();
                }

            } catch (Exception e) {
                // Any failure in the steps above, such as a null cursor, an unreadable file or a
                // null SharePictureActivity.self, ends here and is shown as a toast; finishSignal
                // is already set, so the activity closes on its next resume.
                log.e(e);
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AlbumChooseActivity.this,
                                getString(ResUtil.getString("mtp_float_album_choose_tips1")),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
    }
}
