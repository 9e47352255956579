/*
 * All of its work runs inside onCreate, and it finishes on every path, so it is never left on
 * screen; when the picture can't be opened or decoded, the editor is simply not started.
 */
package com.garnobex.photolabarteffect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes the picture MainScreen picked or captured (the Uri it is started with), crops it to the
 * centred square, hands it to EditActivity through AppManager.selectedBitmap and finishes.
 */
public class CropScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // try-with-resources closes the stream whether decoding succeeds or fails; an IOException
        // is only logged below, and finish still runs.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture != null) {
                // For a 90 x 60 picture, size is 60 and the offsets are (15, 0), so columns 15 to
                // 74 and all rows are kept.
                int size = Math.min(picture.getWidth(), picture.getHeight());
                AppManager.getInstance().selectedBitmap = Bitmap.createBitmap(picture,
                        (picture.getWidth() - size) / 2, (picture.getHeight() - size) / 2, size, size);
                startActivity(new Intent(this, EditActivity.class));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        finish();
    }
}
