/*
 * Stand-in for the multi-image-selector library's activity: lists the pictures (jpg, png) in the
 * public Pictures and DCIM folders; tapping one returns RESULT_OK with its path in an
 * ArrayList<String> under MultiImageSelector.EXTRA_RESULT; back cancels.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> paths = new ArrayList<>();
        collectPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), paths);
        collectPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), paths);
        if (paths.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("没有找到图片");
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> result = new ArrayList<>();
                result.add(paths.get(position));
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, result));
                finish();
            }
        });
        setContentView(list);
    }

    /**
     * Unlike the library, which asks the media store for images, this stub finds them by walking
     * the Pictures and DCIM folders on disk, including subfolders; a folder that cannot be listed
     * (null) is skipped.
     */
    private static void collectPictures(File folder, List<String> paths) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collectPictures(file, paths);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }
}
