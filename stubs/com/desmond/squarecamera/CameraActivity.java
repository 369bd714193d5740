/*
 * Stand-in for the square camera library's CameraActivity. A camera is a device, so this activity
 * makes the square frame itself: its shutter button writes the frame as a JPEG into the app's
 * cache folder and returns RESULT_OK with the file's Uri as the result's data; back cancels.
 */
package com.desmond.squarecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {
    private static final int FRAME_SIZE = 640;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button shutter = new Button(this);
        shutter.setText("拍照");
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });
        setContentView(shutter);
    }

    private void takePicture() {
        // The frame is a colour gradient, so a styled result visibly differs from it.
        int[] pixels = new int[FRAME_SIZE * FRAME_SIZE];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(255 * (i % FRAME_SIZE) / FRAME_SIZE, 255 * (i / FRAME_SIZE) / FRAME_SIZE, 160);
        }
        Bitmap frame = Bitmap.createBitmap(pixels, FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888);
        File file = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
