package com.ralvevan.xe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.desmond.squarecamera.CameraActivity;
import com.ralvevan.xe2.model.Filters;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Checks MainActivity's screen flows while the served folder stays empty. They cover the fallback
 * title and built-in list, the one-time welcome pager before the camera permission request, and
 * taking a photo or choosing and cropping one. They also cover cancelled results and the
 * permission rationale dialogs. The real activities are driven through clicks, and the results of
 * started activities are handed back with the AppHarness helpers.
 */
public class MainActivityTest extends AppHarness {

    @Test
    public void startsWithTitleAndBuiltInFiltersWhenTheServerFails() throws Exception {
        MainActivity activity = startMain();
        // One looper round lets the failed status and styles requests come back before the state
        // is checked.
        waitFor(() -> true);

        TextView title = (TextView) activity.getSupportActionBar().getCustomView();
        assertEquals("图糖", title.getText().toString());
        // With no styles from the server, the list holds exactly the Filters enum values in
        // declaration order.
        assertEquals(Arrays.asList((Object[]) Filters.values()), adapter(activity).getContentList());
        assertFalse(activity.isFinishing());
        // There is no update dialog: its content view is absent from the hierarchy.
        assertNull(activity.findViewById(R.id.tv_dialog_content));
    }

    @Test
    public void welcomeShowsFourPagesOnceUntilDismissed() throws Exception {
        // Built directly rather than through startMain, so the intro flag is unset and
        // WelcomeActivity is started instead of a permission request.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(first).getLastRequestedPermission());
        WelcomeActivity welcome = startedActivity(first, WelcomeActivity.class);
        // The pager is the first child of the content view; each page is found by a tag equal to
        // its index, and its title is the page's second child.
        ViewPager pager = (ViewPager) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {"图 糖", "一键风格化", "内置多个风格", "赶快在艺术的海洋里冲浪吧！"};
        for (int i = 0; i < titles.length; i++) {
            pager.setCurrentItem(i, false);
            ViewGroup page = pager.findViewWithTag(i);
            assertEquals(titles[i], ((TextView) page.getChildAt(1)).getText().toString());
        }
        assertFalse(welcome.isFinishing());
        // Moving to the index after the last titled page finishes the welcome screen. The next
        // MainActivity then goes straight to the camera permission request, which shows the
        // dismissal was remembered.
        pager.setCurrentItem(titles.length, false);
        assertTrue(welcome.isFinishing());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records a permission request both as a started activity with this action and
        // as the last requested permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(next).getNextStartedActivity().getAction());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(next).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void takingAPictureShowsTheCameraPhoto() throws Exception {
        MainActivity activity = startMain();
        takePicture(activity);

        Uri tag = (Uri) activity.findViewById(R.id.siv_photo).getTag();
        // The photo view's tag holds the Uri of the shown file, and a camera file's name starts
        // with camera_.
        assertTrue(new File(tag.getPath()).getName().startsWith("camera_"));
        // The separator is hidden while a photo is shown and visible again alongside the logo, as
        // the cancelled-result test checks.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_separator).getVisibility());
    }

    @Test
    public void choosingAndCroppingShowsTheCroppedPhoto() throws Exception {
        // A real 300x200 JPEG in the public Pictures folder gives the selector an entry to list at
        // position 0.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File picture = new File(pictures, "picture.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = startMain();

        activity.findViewById(R.id.iv_choose_picture).performClick();
        MultiImageSelectorActivity selector = startedActivity(activity, MultiImageSelectorActivity.class);
        ListView list = (ListView) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking item 0 selects the picture just written; the selector's result is handed back,
        // and that starts the crop screen with this file as its data.
        list.performItemClick(null, 0, 0);
        returnResult(activity, selector);

        CropImageActivity crop = startedActivity(activity, CropImageActivity.class);
        assertEquals(Uri.fromFile(picture), crop.getIntent().getData());
        // The crop frame is set up off the main thread; until it is, done does nothing.
        waitFor(() -> {
            crop.findViewById(R.id.btn_done).performClick();
            return shadowOf(crop).getResultCode() == Activity.RESULT_OK;
        });
        returnResult(activity, crop);
        // The cropped file's Uri is read from the crop intent, and the shown photo's tag must
        // equal it.
        Uri output = Crop.getOutput(crop.getIntent());
        waitFor(() -> photo(activity) != null);
        assertEquals(output, activity.findViewById(R.id.siv_photo).getTag());
    }

    @Test
    public void cancelledResultPutsBackTheLogoOrTheLastPhoto() throws Exception {
        MainActivity activity = startMain();
        ImageView photoView = (ImageView) activity.findViewById(R.id.siv_photo);
        // An intent started for a result with request code 0 and then cancelled exercises the
        // cancel path without running the camera.
        Intent camera = new Intent(activity, CameraActivity.class);
        activity.startActivityForResult(camera, 0);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // With no earlier photo, a cancel shows the gray logo drawable and makes the separator
        // visible.
        assertEquals(R.drawable.ic_logo_gray, shadowOf(photoView.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_separator).getVisibility());

        takePicture(activity);
        Object tag = photoView.getTag();
        // The bitmap is cleared so the wait below ends only once the cancel reloads the last
        // photo, whose tag must still be the earlier Uri.
        photoView.setImageBitmap(null);
        activity.startActivityForResult(camera, 0);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        waitFor(() -> photo(activity) != null);
        assertEquals(tag, photoView.getTag());
    }

    @Test
    public void rationaleDialogsLeadToThePermissionRequests() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both rationales are forced on, so startMain shows the camera explanation dialog before
        // making any request.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        MainActivity activity = startMain();
        AlertDialog camera = (AlertDialog) ShadowDialog.getLatestDialog();
        camera.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is delivered by calling the callback with the recorded request code, and after
        // it the camera activity is expected to have been started.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.iv_choose_picture).performClick();
        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        // The storage dialog's message is the mis_permission_rationale string.
        assertEquals(activity.getString(R.string.mis_permission_rationale),
                ((TextView) storage.findViewById(android.R.id.message)).getText().toString());
        storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
