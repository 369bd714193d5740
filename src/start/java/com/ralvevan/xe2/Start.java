/*
 * Runs the whole app once in a Robolectric JVM test, with native graphics on a 360x720dp xhdpi
 * screen, against a StyleServer that serves the shipped data folder. The main looper is pumped for
 * a fixed time so the network answers can land, then the server is stopped. The test then prints
 * the screen state: the action-bar title, the list names, any dialog text, any started activity
 * and whether the activity is finishing. Finally the decor view is drawn into target/screen.png.
 */
package com.ralvevan.xe2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralvevan.xe2.adapter.FilterEnumAdapter;
import com.ralvevan.xe2.model.Filters;
import com.ralvevan.xe2.model.Style;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import styleserver.StyleServer;

/**
 * The start: runs the app under Robolectric, its host here (mvn -q test -Dtest=Start). It starts the
 * style-server stand-in with stubs/styleserver/data, creates App and MainActivity, waits for the
 * status and styles answers, prints what the screen holds and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = StyleServer.start(new File("stubs/styleserver/data"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter reference is taken once here, and its content list is read only after the
        // wait below.
        FilterEnumAdapter adapter = (FilterEnumAdapter) ((RecyclerView) activity.findViewById(R.id.rv_filters)).getAdapter();
        // One hundred rounds of idling plus a 50 ms sleep give about five seconds for background
        // answers to post back; there is no condition to wait on, so anything that arrives later
        // is not printed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        server.stop(0);

        System.out.println("action bar: " + ((TextView) activity.getSupportActionBar().getCustomView()).getText());
        StringBuilder names = new StringBuilder();
        for (Object item : adapter.getContentList()) {
            // The list mixes built-in Filters values with Style.StyleItem entries from the server,
            // and any other type would fail this cast.
            names.append(item instanceof Filters ? ((Filters) item).getName() : ((Style.StyleItem) item).getName()).append(' ');
        }
        System.out.println("filters (" + adapter.getItemCount() + "): " + names);
        View dialogText = activity.findViewById(R.id.tv_dialog_content);
        System.out.println("dialog: " + (dialogText == null ? "none" : ((TextView) dialogText).getText()));
        Intent started = shadowOf(activity).peekNextStartedActivity();
        System.out.println("started activity: " + (started == null ? "none" : started.getComponent().getClassName()));
        System.out.println("finishing: " + activity.isFinishing());

        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode set on the class is what makes draw put real pixels into this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
