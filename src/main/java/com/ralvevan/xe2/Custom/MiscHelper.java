/*
 * Static image helpers for an Android activity. They darken a color string, and write a bitmap as
 * full-quality JPEG, either to a caller-given content URI or to a timestamped file in a public
 * Pictures subfolder that the media scanner is then told about. They also stamp a text label over
 * a colored triangle in a bitmap's bottom-right corner. The methods share no state, so they can be
 * called in any order, and each receives the context or activity it needs.
 */
package com.ralvevan.xe2.Custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralvevan.xe2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiscHelper {

    /**
     * Each RGB channel is cut to a third and rounded, and the result is opaque; for example
     * #FF9966 gives red 85, green 51, blue 34. Color.parseColor throws IllegalArgumentException
     * for a string it cannot parse.
     */
    public static int darkenColor(String sColor){

        int color = Color.parseColor(sColor);

        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        return Color.rgb(Math.round(red/3f), Math.round(green/3f), Math.round(blue/3f));

    }



    /**
     * Does nothing when the URI is null; otherwise the content resolver opens the stream and the
     * bitmap is written as JPEG at quality 100, open failures are only logged, and finally closes
     * the stream.
     */
    public static void saveOutput(AppCompatActivity mActivity, Bitmap bitmap, Uri mSaveUri) {
        if (mSaveUri != null) {
            OutputStream outputStream = null;
            try {

                outputStream = mActivity.getContentResolver().openOutputStream(mSaveUri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                }
            } catch (IOException e) {
                Log.e("Cannot open file: " + mSaveUri, e.toString());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable t) {

                    }
                }
            }

        }
    }



    public static Uri savePicture(Context context, Bitmap bitmap){
        int cropsize;
        // The crop size is the shorter side, so a 1080x1920 bitmap becomes a centered 1080x1080
        // square.
        if(bitmap.getHeight()>bitmap.getWidth()){
            cropsize = bitmap.getWidth();
        } else {
            cropsize = bitmap.getHeight();
        }

        // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the passed bitmap, so the caller
        // should not use it after this call.
        Bitmap sImage =   ThumbnailUtils.extractThumbnail(bitmap, cropsize, cropsize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));

        Uri fileuri = null;
        // Null is returned only when the folder is missing and cannot be created; otherwise a file
        // URI is returned and the scan is requested even if the write below threw.
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
            return null;
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                sImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                try (FileOutputStream fo = new FileOutputStream(mediaFile)) {
                    fo.write(bytes.toByteArray());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            fileuri = Uri.fromFile(mediaFile);
            mediaScanIntent.setData(fileuri);
            context.sendBroadcast(mediaScanIntent);

        }
        return fileuri;
    }


    /**
     * Draws on a mutable copy and returns it, leaving the passed bitmap as it was.
     */
    public static Bitmap setAppnameToBitmap(AppCompatActivity mActivity, Bitmap bm, String appname, String sSignColor){

        final float scale = mActivity.getResources().getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bm.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bm = bm.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bm);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor(sSignColor));
        paint.setStyle(Paint.Style.FILL);


        Path path = new Path();
        int bmWidth =bm.getWidth();
        int bmHeight =bm.getHeight();
        // The triangle's legs run 40dp along the bottom and right edges; at density 2 that is 80
        // px.
        int startPosValue = (int)(40*scale);
        path.moveTo(bmWidth-startPosValue,bmHeight);
        path.lineTo(bmWidth,bmHeight-startPosValue);
        path.lineTo(bmWidth,bmHeight);
        path.lineTo(bmWidth-startPosValue,bmHeight);
        path.close();
        canvas.drawPath(path, paint);

        int fontSizeValue = 12;
        int fontsize = (int)(fontSizeValue * scale);  //dp to px

        Typeface tf = Typeface.createFromAsset(mActivity.getAssets(), "xe2.ttf");

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(fontsize);
        textPaint.setTypeface(tf);
        Rect bounds = new Rect();
        textPaint.getTextBounds(appname, 0, appname.length(), bounds);
        int textwidth = bounds.width();
        int textheight = bounds.height();
        // distance of the text centre from the bottom-right corner
        int margin = 20;
        // At density 2 the margin becomes (int)(20 - 5.656) = 14, then 28 px, putting the pivot 28
        // px in from both edges.
        margin = (int)(margin - 0.707*8);
        margin = (int)(margin * scale);
        int fontstartx = bmWidth-margin-textwidth/2;
        int fontstarty =bmHeight-margin-textheight/2;

        // Rotating -45 degrees about that pivot makes the text, centered horizontally on it, run
        // up-right parallel to the triangle's slanted edge.
        canvas.rotate(-45, bmWidth-margin,bmHeight-margin);

        // drawText takes a baseline, so y is moved down by the font size less 5 px.
        canvas.drawText(appname, fontstartx, fontstarty+fontsize-5, textPaint);

        return bm;
    }
}
