package com.ralvevan.xe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvevan.xe2.Service.DownloadService;
import com.ralvevan.xe2.model.Filters;
import com.ralvevan.xe2.model.Style;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import styleserver.StyleServer;

/**
 * Checks how MainActivity uses the style server. The status answer either opens the update dialog
 * or closes the app. Server styles are listed before the built-ins and are still there on a later
 * start when the server is down, and answers that arrive late update a list already shown.
 * Downloads through DownloadService report progress and leave no file when cut short. Some tests
 * start their own StyleServer with a handler that delays or breaks the answer.
 */
public class RemoteStyleTest extends AppHarness {

    @Test
    public void newerVersionOpensTheUpdateDialog() throws Exception {
        // A status with version 2 leads to the update dialog, which shows the update_detail text.
        serve("status", "{\"enabled\": true, \"version\": 2, \"update_detail\": \"修复了问题\","
                + " \"update_address\": \"http://styles.example/xe2.apk\"}");
        MainActivity activity = startMain();
        waitFor(() -> activity.findViewById(R.id.tv_dialog_content) != null);
        assertEquals("修复了问题", ((TextView) activity.findViewById(R.id.tv_dialog_content)).getText().toString());

        // Confirm starts ACTION_VIEW on update_address, and close removes the dialog.
        activity.findViewById(R.id.footer_confirm_button).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://styles.example/xe2.apk"), view.getData());
        activity.findViewById(R.id.footer_close_button).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_dialog_content) == null);
    }

    @Test
    public void disabledAppCloses() throws Exception {
        serve("status", "{\"enabled\": false, \"version\": 1}");
        MainActivity activity = startMain();
        // When the status has enabled set to false, the activity finishes without any user action.
        waitFor(activity::isFinishing);
    }

    @Test
    public void serverStylesComeFirstAndAreRestoredWhenTheServerIsDown() throws Exception {
        serveShippedStyles();
        MainActivity activity = startMain();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_filters);
        // The wait is on the shown first row rather than on the adapter alone, so the rebound item
        // views are what gets checked.
        waitFor(() -> shownName(list, 0).equals("星空"));
        // There are 25 entries with the shipped styles first, so the first built-in filter moves
        // to position 2.
        assertEquals(25, adapter(activity).getItemCount());
        assertEquals("水彩", ((Style.StyleItem) adapter(activity).getContentList().get(1)).getName());
        View first = list.getChildAt(0);
        // The download sign is visible because no model file has been stored for this style yet.
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_download).getVisibility());
        waitFor(() -> ((ImageView) first.findViewById(R.id.siv_filter)).getDrawable() != null);

        // With the styles file deleted the next request fails, so the second activity's server
        // entries must come from what the first run stored.
        new File(data.getRoot(), "styles").delete();
        MainActivity next = startMain();
        waitFor(() -> true);
        assertEquals(25, adapter(next).getItemCount());
        assertEquals("星空", ((Style.StyleItem) adapter(next).getContentList().get(0)).getName());
    }

    @Test
    public void stylesArrivingAfterTheListIsShownUpdateIt() throws Exception {
        // The latch holds back the server's answer until the built-in list has been shown, so this
        // tests updating a list that is already displayed.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slowServer = StyleServer.start(exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Once released, the handler serves the shipped data folder.
            StyleServer.files(new File("stubs/styleserver/data")).handle(exchange);
        });
        MainActivity activity = startMain();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_filters);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(Filters.karla.getName(), shownName(list, 0));

        answer.countDown();
        waitFor(() -> adapter(activity).getItemCount() == 25);
        waitFor(() -> shownName(list, 0).equals("星空"));
        // The two server entries in front push the first built-in filter from position 0 to
        // position 2.
        assertEquals(Filters.karla.getName(), shownName(list, 2));
        slowServer.stop(0);
    }

    @Test
    public void downloadedStyleReportsProgressAndThenApplies() throws Exception {
        serveShippedStyles();
        MainActivity activity = startMain();
        waitFor(() -> adapter(activity).getItemCount() == 25);

        View first = item(activity, 0);
        TextView sign = (TextView) first.findViewById(R.id.tv_download);
        first.findViewById(R.id.siv_filter).performClick();
        // The intent the click started is taken and handled synchronously here, so the download
        // runs on the test thread.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        // DownloadService sends 100 only after the loop ends; the sign reaches its final text and
        // is then hidden.
        waitFor(() -> sign.getText().toString().equals("下载中 100%"));
        assertEquals(View.INVISIBLE, item(activity, 0).findViewById(R.id.tv_download).getVisibility());
        // The model is stored in the files folder under the style's model name, and its bytes must
        // equal the served file.
        File model = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xingkong.pb");
        assertArrayEquals(Files.readAllBytes(new File(data.getRoot(), "style/xingkong.pb").toPath()),
                Files.readAllBytes(model.toPath()));

        takePicture(activity);
        applyFilter(activity, 0);
        assertTrue(adapter(activity).getTempPathMap().containsKey("星空"));
        // The result of applying the downloaded style is 1024 pixels wide.
        assertEquals(1024, photo(activity).getWidth());
    }

    @Test
    public void brokenOffDownloadLeavesNoModelAndCanBeTriedAgain() throws Exception {
        serveShippedStyles();
        MainActivity activity = startMain();
        waitFor(() -> adapter(activity).getItemCount() == 25);
        // The handler announces 1000 bytes, sends 100, and stops its server, so DownloadService
        // reads fewer bytes than the content length and deletes the file.
        StyleServer.start(exchange -> {
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            exchange.getHttpContext().getServer().stop(0);
        });

        item(activity, 0).findViewById(R.id.siv_filter).performClick();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        // One looper round lets the final progress value of 100 reach the item.
        waitFor(() -> true);
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "xingkong.pb").exists());
        View first = item(activity, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_download).getVisibility());
        first.findViewById(R.id.siv_filter).performClick();
        // A second click starts the same download again, which shows the failed attempt was not
        // counted as done.
        assertEquals(download.getStringExtra("url"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("url"));
    }

    private static String shownName(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.tv_filter)).getText().toString();
    }
}
