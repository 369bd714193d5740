/*
 * Stand-in for the old TensorFlow Android inference interface, which no registry serves. It runs
 * no network: it reads the model file, so a missing model fails as it would, and its output is
 * 255 minus each fed value, so a result visibly differs from the photo.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TensorFlowInferenceInterface {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private float[] fed;
    private float[] output;

    /**
     * Reads the model from the assets ("file:///android_asset/NAME") or from the file system. The
     * status is 0 once it is read, and non-zero for an empty model, which holds no graph.
     */
    public int initializeTensorFlow(AssetManager assetManager, String model) throws IOException {
        long size = 0;
        try (InputStream in = model.startsWith(ASSET_PREFIX)
                ? assetManager.open(model.substring(ASSET_PREFIX.length()))
                : new FileInputStream(model)) {
            while (in.read() != -1) {
                size++;
            }
        }
        return size > 0 ? 0 : 1;
    }

    /**
     * Ignores the name and shape, which the real interface uses to feed the named input tensor.
     */
    public void fillNodeFloat(String inputName, int batch, int width, int height, int channels, float[] values) {
        fed = values;
    }

    public int runInference(String[] outputNames) {
        output = new float[fed.length];
        for (int i = 0; i < fed.length; i++) {
            output[i] = 255 - fed[i];
        }
        return 0;
    }

    public void readNodeFloat(String outputName, float[] destination) {
        System.arraycopy(output, 0, destination, 0, destination.length);
    }

    public void close() {
        fed = null;
        output = null;
    }
}
