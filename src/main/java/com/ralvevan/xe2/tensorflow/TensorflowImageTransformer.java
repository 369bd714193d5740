/*
 * Loads a TensorFlow graph, feeds it the RGB pixels of a square bitmap as floats, runs inference
 * and writes the output pixels back into that same bitmap. Both doTransform overloads scale the
 * photo to 1024 by 1024, dim the photo view, load the model on the calling thread and then run
 * transformImage, save the result to a timestamped cache file and notify the static listener on a
 * new worker thread. transformImage closes the inference interface after one run, so
 * initializeTensorflow must come before every transform. The scratch buffers are instance fields
 * sized by initializeTensorflow.
 */
package com.ralvevan.xe2.tensorflow;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Trace;
import android.support.v7.app.AppCompatActivity;

import com.desmond.squarecamera.SquareImageView;
import com.ralvevan.xe2.App;
import com.ralvevan.xe2.Custom.MiscHelper;
import com.ralvevan.xe2.MainActivity;
import com.ralvevan.xe2.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorflowImageTransformer {
    /**
     * Shared by all instances; a later setter call replaces the earlier listener for every
     * transform still pending.
     */
    public static TransformFinishListener transformFinishListener;
    private TensorFlowInferenceInterface inferenceInterface;
    private int inputSize;
    private String inputNodeName, outputNodeName;
    private String[] outputNodeNames;
    /**
     * intValues holds one packed ARGB int per pixel and floatValues three floats per pixel; with
     * inputSize 1024 that is 1,048,576 ints and 3,145,728 floats.
     */
    private int[] intValues, output_int;
    private float[] floatValues, output;

    public static void setTransformFinishListener(TransformFinishListener transformFinishListener) {
        TensorflowImageTransformer.transformFinishListener = transformFinishListener;
    }

    static {
        System.loadLibrary("xetangram");
        transformFinishListener = null;
    }

    /**
     * Reallocates every buffer and a fresh interface on each call. The status it returns is always
     * 0, since any non-zero status throws instead.
     */
    public int initializeTensorflow(AssetManager mgr, String modelPath, int inputSize, String inputNodeName, String outputNodeName) throws IOException {
        this.inputNodeName = inputNodeName;
        this.outputNodeName = outputNodeName;
        this.inputSize = inputSize;
        outputNodeNames = new String[]{outputNodeName};
        intValues = new int[inputSize * inputSize];
        floatValues = new float[inputSize * inputSize * 3];
        inferenceInterface = new TensorFlowInferenceInterface();
        output = new float[inputSize * inputSize * 3];
        output_int = new int[inputSize * inputSize];
        // A model that does not load, by an exception or a non-zero status, closes the interface
        // and throws, so callers report the failure instead of running inference.
        int status;
        try {
            status = inferenceInterface.initializeTensorFlow(mgr, modelPath);
        } catch (IOException e) {
            inferenceInterface.close();
            throw e;
        }
        if (status != 0) {
            inferenceInterface.close();
            throw new IOException("Model " + modelPath + " did not load, status " + status);
        }
        return status;
    }

    public Bitmap transformImage(Bitmap input_bitmap) {
        int i;
        // Expects a bitmap of exactly inputSize by inputSize, so width times height matches
        // intValues.length and the loop below covers every pixel read.
        input_bitmap.getPixels(intValues, 0, input_bitmap.getWidth(), 0, 0, input_bitmap.getWidth(), input_bitmap.getHeight());
        for (i = 0; i < intValues.length; i++) {
            // Unpacks each pixel into R, G, B order and drops alpha, keeping raw 0 to 255 values:
            // 0xFF3366CC gives 51, 102, 204 at offsets i*3, i*3+1, i*3+2.
            floatValues[i * 3 + 2] = (intValues[i] & 0xFF);
            floatValues[i * 3 + 1] = ((intValues[i] >> 8) & 0xFF);
            floatValues[i * 3] = ((intValues[i] >> 16) & 0xFF);
        }
        // Feeds the input node with shape [1, inputSize, inputSize, 3].
        inferenceInterface.fillNodeFloat(inputNodeName, 1, inputSize, inputSize, 3, floatValues);
        Trace.beginSection("runInference");
        inferenceInterface.runInference(outputNodeNames);
        Trace.endSection();
        inferenceInterface.readNodeFloat(outputNodeName, output);
        // The model output uses the same interleaved R, G, B layout as the input. Its values may
        // fall just outside 0 to 255, so each is clamped to one byte.
        for (i = 0; i < output_int.length; i++) {
            // Example: 262.7 casts to 262 and clamps to 255, and -3.2 casts to -3 and clamps to 0.
            // Then r=51, g=102, b=204 pack to 0x3366CC, and subtracting 0x1000000 yields the int
            // 0xFF3366CC.
            int b = Math.max(0, Math.min(255, (int) output[i * 3 + 2]));
            int g = Math.max(0, Math.min(255, (int) output[i * 3 + 1]));
            int r = Math.max(0, Math.min(255, (int) output[i * 3]));
            // subtracting 16777216 sets the alpha byte to 0xFF (opaque)
            output_int[i] = (r << 16) + (g << 8) + b - 16777216;
        }
        // Overwrites the input bitmap, so the bitmap returned is the object passed in, and that
        // bitmap must be mutable.
        input_bitmap.setPixels(output_int, 0, input_bitmap.getWidth(), 0, 0, input_bitmap.getWidth(), input_bitmap.getHeight());
        // After this, a second transformImage call needs a new initializeTensorflow first.
        inferenceInterface.close();
        return input_bitmap;
    }

    /**
     * Loads the model from a file path. The activity must be a MainActivity, whose shared
     * transformer is reused.
     */
    public static void doTransform(AppCompatActivity mActivity, Uri photoUri, File modelFile) {
        String modelPath = modelFile.getAbsolutePath();
        TensorflowImageTransformer transformer = ((MainActivity) mActivity).getTransformer();
        // The 1024 here must match the inputSize passed to initializeTensorflow below.
        Bitmap scaledBitmap = scalePhoto(photoUri, 1024);
        SquareImageView sivPhoto = (SquareImageView) mActivity.findViewById(R.id.siv_photo);
        sivPhoto.setColorFilter(Color.parseColor("#CC333333"));
        try {
            // Model loading runs on the calling thread; only inference and saving move to the
            // worker thread.
            transformer.initializeTensorflow(mActivity.getAssets(), modelPath, 1024, "input:0", "net_1/mul:0");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap resBM = transformer.transformImage(scaledBitmap);
                    // Names the cache file from the current time to the second, with no extension.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    Uri destination = Uri.fromFile(new File(mActivity.getCacheDir(), timeStamp));
                    MiscHelper.saveOutput(mActivity, resBM, destination);
                    // Runs on the worker thread, so the listener must hand any view updates to the
                    // UI thread itself.
                    if (transformFinishListener != null)
                        transformFinishListener.onFinish(destination, resBM);
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
            // On a load failure no worker is started and onFailure runs on the calling thread.
            if (transformFinishListener != null)
                transformFinishListener.onFailure();
        }
    }

    public static void doTransform(AppCompatActivity mActivity, Uri photoUri, String modelName) {
        String modelPath = "file:///android_asset/" + modelName;
        TensorflowImageTransformer transformer = ((MainActivity) mActivity).getTransformer();
        Bitmap scaledBitmap = scalePhoto(photoUri, 1024);
        SquareImageView sivPhoto = (SquareImageView) mActivity.findViewById(R.id.siv_photo);
        sivPhoto.setColorFilter(Color.parseColor("#CC333333"));
        try {
            transformer.initializeTensorflow(mActivity.getAssets(), modelPath, 1024, "input:0", "net_1/mul:0");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap resBM = transformer.transformImage(scaledBitmap);
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    Uri destination = Uri.fromFile(new File(mActivity.getCacheDir(), timeStamp));
                    MiscHelper.saveOutput(mActivity, resBM, destination);
                    if (transformFinishListener != null)
                        transformFinishListener.onFinish(destination, resBM);
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
            if (transformFinishListener != null)
                transformFinishListener.onFailure();
        }
    }

    /**
     * createScaledBitmap hands back the photo itself when it already has the size, and the
     * transform writes over its pixels, so then a copy is returned instead.
     */
    private static Bitmap scalePhoto(Uri photoUri, int size) {
        // loadImageSync blocks the calling thread until the image is decoded.
        Bitmap photo = App.getImageLoader().loadImageSync(String.valueOf(photoUri));
        // Stretches the photo to a square rather than cropping it, with filtering on.
        Bitmap scaled = Bitmap.createScaledBitmap(photo, size, size, true);
        // The copy is made as a mutable ARGB_8888 bitmap because transformImage calls setPixels on
        // it.
        return scaled == photo ? photo.copy(Bitmap.Config.ARGB_8888, true) : scaled;
    }

    /**
     * onFinish receives the cache file Uri and the transformed bitmap; onFailure is used when the
     * model does not load.
     */
    public interface TransformFinishListener {
        void onFinish(Uri destination, Bitmap res);

        void onFailure();
    }
}
