/*
 * Stand-in for the multi-image-selector library, which is not served: starts
 * MultiImageSelectorActivity, which lets the user pick one picture.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

public class MultiImageSelector {
    public static final String EXTRA_RESULT = "select_result";

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    /**
     * The stand-in's list has no camera entry, which is what showCamera(false) asks for.
     */
    public MultiImageSelector showCamera(boolean show) {
        return this;
    }

    /**
     * The stand-in always picks a single picture.
     */
    public MultiImageSelector single() {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }
}
