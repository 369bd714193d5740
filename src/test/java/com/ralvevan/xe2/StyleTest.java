package com.ralvevan.xe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.desmond.squarecamera.CameraActivity;
import com.ralvevan.xe2.Custom.MiscHelper;
import com.ralvevan.xe2.model.Filters;
import com.ralvevan.xe2.tensorflow.TensorflowImageTransformer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Checks what applying a style to a photo does. Results come out at 1024 pixels, are cached under
 * the filter's name, and are shown again without a new transform. A photo already at 1024 is
 * styled while its loaded copy is kept, and model output outside the colour range is clamped.
 * Further checks cover press-and-hold comparison, saving, sharing, the snackbars shown when there
 * is nothing to work on, and models that cannot be loaded. Pixel checks expect a channel inverted
 * to 255 minus its value, within a tolerance of 8.
 */
public class StyleTest extends AppHarness {

    @Test
    public void builtInFilterShowsItsResultAndIsCached() throws Exception {
        MainActivity activity = startMain();
        takePicture(activity);
        // Pixel (0,0) of the camera photo, whose blue value is later compared as 255 minus blue.
        int original = photo(activity).getPixel(0, 0);

        applyFilter(activity, 1);
        Bitmap result = photo(activity);
        assertEquals(1024, result.getWidth());
        assertEquals(1024, result.getHeight());
        assertEquals(255 - Color.blue(original), Color.blue(result.getPixel(0, 0)), 8);
        // The result is cached under the filter's name, and the item shows its green square.
        assertTrue(adapter(activity).getTempPathMap().containsKey(Filters.cat.getName()));
        assertEquals(View.VISIBLE, item(activity, 1).findViewById(R.id.iv_green_square).getVisibility());
        // The status bar takes the darkened colour of the applied filter.
        assertEquals(MiscHelper.darkenColor(Filters.cat.getColor()), activity.getWindow().getStatusBarColor());

        // Another filter, then the cached one again: shown at once, without a new transform.
        applyFilter(activity, 2);
        // There is no waitFor after this click, so the hint, status bar and pixels are all checked
        // immediately.
        item(activity, 1).findViewById(R.id.siv_filter).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_hint).getVisibility());
        assertEquals(MiscHelper.darkenColor(Filters.cat.getColor()), activity.getWindow().getStatusBarColor());
        assertEquals(255 - Color.blue(original), Color.blue(photo(activity).getPixel(0, 0)), 8);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAlreadyAtTheModelSizeIsStyledAndTheLoadedPhotoKept() throws Exception {
        MainActivity activity = startMain();
        // A uniform 1024x1024 image with red at 200, so filter 0's result is expected to have red
        // at 255 - 200 = 55.
        int[] pixels = new int[1024 * 1024];
        Arrays.fill(pixels, Color.rgb(200, 100, 50));
        File file = new File(activity.getCacheDir(), "large.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 1024, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        grant(Manifest.permission.CAMERA);
        activity.findViewById(R.id.iv_take_picture).performClick();
        // The camera result is answered directly with the file's Uri, without running
        // CameraActivity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> photo(activity) != null && photo(activity).getWidth() == 1024);

        applyFilter(activity, 0);
        assertEquals(255 - 200, Color.red(photo(activity).getPixel(0, 0)), 8);
        // Loading the same Uri again still gives red at 200, so styling left the loaded photo
        // unchanged.
        assertEquals(200, Color.red(App.getImageLoader().loadImageSync(Uri.fromFile(file).toString()).getPixel(0, 0)), 8);
    }

    @Test
    public void modelOutputOutsideTheColourRangeIsClamped() throws Exception {
        TensorflowImageTransformer transformer = new TensorflowImageTransformer();
        // The shipped cat model is loaded, and then the private inferenceInterface is replaced by
        // reflection so that readNodeFloat returns fixed values.
        transformer.initializeTensorflow(RuntimeEnvironment.getApplication().getAssets(), "file:///android_asset/cat.pb",
                2, "input:0", "net_1/mul:0");
        Field inference = TensorflowImageTransformer.class.getDeclaredField("inferenceInterface");
        inference.setAccessible(true);
        inference.set(transformer, new TensorFlowInferenceInterface() {
            @Override
            public void readNodeFloat(String outputName, float[] destination) {
                for (int i = 0; i < destination.length; i++) {
                    // Even indices get -3.5 and odd ones 260. Pixel 0 reads indices 0 to 2 as
                    // -3.5, 260, -3.5, which clamps to 0, 255, 0 (GREEN). Pixel 1 reads indices 3
                    // to 5 as 260, -3.5, 260, which clamps to 255, 0, 255 (MAGENTA).
                    destination[i] = i % 2 == 0 ? -3.5f : 260f;
                }
            }
        });
        Bitmap result = transformer.transformImage(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertEquals(Color.GREEN, result.getPixel(0, 0));
        assertEquals(Color.MAGENTA, result.getPixel(1, 0));
    }

    @Test
    public void pressAndHoldComparesWithTheOriginal() throws Exception {
        MainActivity activity = startMain();
        takePicture(activity);
        applyFilter(activity, 0);
        ImageView photoView = (ImageView) activity.findViewById(R.id.siv_photo);
        Bitmap styled = photo(activity);

        long now = SystemClock.uptimeMillis();
        // A down event swaps in the original photo, and the up event must bring back the very same
        // styled bitmap object.
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitFor(() -> photo(activity) != styled);
        // The original is shown smaller than the 1024-pixel styled result.
        assertTrue(photo(activity).getWidth() < 1024);
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertSame(styled, photo(activity));
    }

    @Test
    public void saveWritesASquareJpegAndSaysWhere() throws Exception {
        MainActivity activity = startMain();
        takePicture(activity);
        applyFilter(activity, 0);

        activity.findViewById(R.id.iv_save_pic).performClick();
        // Exactly one file is written to the app-named folder under public Pictures, and ImageIO
        // must read it as a square JPEG.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "图糖").listFiles();
        assertEquals(1, saved.length);
        ImageReader reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(saved[0])).next();
        reader.setInput(ImageIO.createImageInputStream(saved[0]));
        assertEquals("JPEG", reader.getFormatName());
        assertEquals(reader.getWidth(0), reader.getHeight(0));
        waitFor(() -> snackbar(activity) != null);
        assertEquals("已保存至图糖文件夹", snackbar(activity));
    }

    @Test
    public void shareStartsAChooserAroundTheSavedPicture() throws Exception {
        MainActivity activity = startMain();
        takePicture(activity);
        applyFilter(activity, 0);

        activity.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(new File(stream.getPath()).isFile());
        assertEquals("图糖", new File(stream.getPath()).getParentFile().getName());
    }

    @Test
    public void withoutPhotoOrResultSnackbarsSaySo() throws Exception {
        MainActivity activity = startMain();
        // Before there is any photo, clicking a filter only shows a snackbar and caches nothing.
        item(activity, 0).findViewById(R.id.siv_filter).performClick();
        waitFor(() -> snackbar(activity) != null);
        assertEquals("请先选择一张照片", snackbar(activity));
        assertTrue(adapter(activity).getTempPathMap().isEmpty());

        takePicture(activity);
        // With a photo but no styled result, save shows a snackbar and share starts nothing.
        activity.findViewById(R.id.iv_save_pic).performClick();
        waitFor(() -> "请先转换一张照片吧".equals(snackbar(activity)));
        // Cleared so that the check after the share click sees only what share itself started.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.iv_share).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void modelThatCantBeReadEndsInFailureWithButtonsReleased() throws Exception {
        serveShippedStyles();
        // mkdirs creates a directory under the model file's name, so the name exists but cannot be
        // read as a file.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "xingkong.pb").mkdirs();
        // An empty model is read, but loads with a failing status.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "shuicai.pb").createNewFile();
        MainActivity activity = startMain();
        takePicture(activity);
        waitFor(() -> adapter(activity).getItemCount() == 25);

        // Both server styles fail, each with the same snackbar and with nothing cached.
        for (int position = 0; position < 2; position++) {
            applyFilter(activity, position);
            waitFor(() -> snackbar(activity) != null);
            assertEquals("出现问题，请再试一次", snackbar(activity));
            assertTrue(adapter(activity).getTempPathMap().isEmpty());
        }
        // After the failures, the take-picture button still starts the camera.
        activity.findViewById(R.id.iv_take_picture).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
