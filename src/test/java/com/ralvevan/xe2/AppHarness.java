/*
 * Base class for the Robolectric tests. Before each test a StyleServer is started on a fresh
 * temporary folder, and after the test it is stopped and the global ImageLoader is destroyed.
 * Helpers write files into that folder, start MainActivity past the intro, and pump the main
 * looper until a condition holds. Others hand the results of started activities back to the
 * activity that started them, and drive the camera and filter flows through real clicks.
 */
package com.ralvevan.xe2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.desmond.squarecamera.CameraActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvevan.xe2.adapter.FilterEnumAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import styleserver.StyleServer;

/**
 * Runs each test against the style-server stand-in, serving an empty data folder (every request
 * fails) until a test puts files in it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        server = StyleServer.start(data.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Destroying the process-wide ImageLoader lets the next test's App.onCreate initialise it
        // afresh with its own context.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Writes the content as UTF-8 into the served folder under the name the app asks for, such as
     * status.
     */
    void serve(String name, String content) throws IOException {
        Files.write(new File(data.getRoot(), name).toPath(), content.getBytes("UTF-8"));
    }

    /** Serves the styles, thumbnails and models that ship with the stand-in. */
    void serveShippedStyles() throws IOException {
        File shipped = new File("stubs/styleserver/data");
        // Files.copy and newFolder both throw if their target already exists, so this may run at
        // most once per test.
        Files.copy(new File(shipped, "styles").toPath(), new File(data.getRoot(), "styles").toPath());
        File style = data.newFolder("style");
        for (File file : new File(shipped, "style").listFiles()) {
            Files.copy(file.toPath(), new File(style, file.getName()).toPath());
        }
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Starts MainActivity once the intro has been seen. */
    static MainActivity startMain() {
        // Marks the intro as seen, keyed by WelcomeActivity's class name; without this,
        // MainActivity starts WelcomeActivity first.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.stephentuso.welcome", Context.MODE_PRIVATE)
                .edit().putBoolean(WelcomeActivity.class.getName(), true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds. Each round advances the main looper's clock by 50 ms and then
        // sleeps 10 ms of real time so background threads can post back, and after the last round
        // an AssertionError is thrown. Because the condition is checked after the idle, waitFor(()
        // -> true) idles exactly one round.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Hands the result of a started activity back to the activity that started it. */
    static void returnResult(Activity activity, Activity started) {
        ShadowActivity shadowStarted = shadowOf(started);
        // The started activity's own intent serves as the request, so onActivityResult receives
        // the result with the original request code.
        shadowOf(activity).receiveResult(started.getIntent(), shadowStarted.getResultCode(), shadowStarted.getResultIntent());
    }

    static <T extends Activity> T startedActivity(Activity activity, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be built from it only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Takes a picture through the take-picture button and the camera, and waits until it shows. */
    static void takePicture(MainActivity activity) throws InterruptedException {
        grant(Manifest.permission.CAMERA);
        activity.findViewById(R.id.iv_take_picture).performClick();
        CameraActivity camera = startedActivity(activity, CameraActivity.class);
        ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Kept so that the wait below ends only when a different bitmap is shown, not the one
        // already there.
        Bitmap before = photo(activity);
        returnResult(activity, camera);
        waitFor(() -> photo(activity) != null && photo(activity) != before);
    }

    /** Applies the filter at a position to the photo and waits until its result shows. */
    static void applyFilter(MainActivity activity, int position) throws InterruptedException {
        item(activity, position).findViewById(R.id.siv_filter).performClick();
        // These tests treat the hint leaving the VISIBLE state as the sign that the filter has
        // finished.
        waitFor(() -> activity.findViewById(R.id.tv_hint).getVisibility() != View.VISIBLE);
    }

    static Bitmap photo(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.siv_photo)).getDrawable();
        // Returns null for the logo or any other non-bitmap drawable, so callers can wait for a
        // non-null bitmap.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static FilterEnumAdapter adapter(Activity activity) {
        return (FilterEnumAdapter) ((RecyclerView) activity.findViewById(R.id.rv_filters)).getAdapter();
    }

    /** The item view of the list at a position, laid out. */
    static View item(Activity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.rv_filters);
        // A view holder exists only for a laid-out item, so the list is scrolled to the position
        // before the lookup.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String snackbar(Activity activity) {
        // The snackbar text view is in the hierarchy only while a snackbar is shown, so null means
        // no snackbar is showing.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
