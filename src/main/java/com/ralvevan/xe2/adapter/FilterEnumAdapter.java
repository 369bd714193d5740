/*
 * Drives a RecyclerView that lists two kinds of filter entries, built-in Filters and remote
 * Style.StyleItem entries, each with its own row layout. On construction it restores a Style saved
 * in the app's files directory, puts its items at the front of the list, then requests the current
 * styles over HTTP, swaps them in and writes the new Style back to disk. Tapping a row whose model
 * is present either reuses a cached result from tempPathMap or runs a TensorFlow transform on the
 * photo held in the activity's siv_photo tag. Remote rows whose model file is missing start a
 * DownloadService job instead. The shared flags isTransforming and isDownloading and the field
 * currentName gate clicks across all rows, and most state changes re-bind every row through
 * notifyItemRangeChanged.
 */
package com.ralvevan.xe2.adapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.desmond.squarecamera.SquareImageView;
import com.ralvevan.xe2.App;
import com.ralvevan.xe2.Custom.MiscHelper;
import com.ralvevan.xe2.MainActivity;
import com.ralvevan.xe2.R;
import com.ralvevan.xe2.Service.DownloadReceiver;
import com.ralvevan.xe2.Service.DownloadService;
import com.ralvevan.xe2.model.Filters;
import com.ralvevan.xe2.model.Style;
import com.ralvevan.xe2.tensorflow.TensorflowImageTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FilterEnumAdapter extends RecyclerView.Adapter<FilterEnumAdapter.ViewHolder> {

    private static final int ENUM_TYPE = 1;
    private static final int REMOTE_TYPE = 2;
    /**
     * Set when an uncached transform starts and cleared by its finish or failure callback; while
     * it is set, taps on any row return early and rows other than the current one are dimmed.
     */
    private boolean isTransforming = false;
    /**
     * One flag shared by all rows, so while any model download runs, tapping another missing model
     * only shows a snackbar.
     */
    private boolean isDownloading = false;
    /**
     * Name of the selected filter; the row whose name matches shows ivSquare, and reset() restores
     * the initial value.
     */
    private String currentName = "";

    /**
     * Mixed list of Filters and Style.StyleItem objects; it is the caller's list, which
     * checkRemoteStyles changes in place and getContentList hands back.
     */
    private List<Object> contentList = null;
    /**
     * Maps a filter name to the URI string of its transformed image. Because it is keyed by name,
     * two entries with the same name share one cached result.
     */
    private HashMap<String, String> tempPathMap = new HashMap<>();
    /**
     * Self reference that lets the anonymous callbacks call the notify methods.
     */
    private FilterEnumAdapter mAdapter = null;
    /**
     * Used for the files directory, view lookups and the action bar, and cast to MainActivity in
     * click handlers; setActivity replaces it.
     */
    private AppCompatActivity mActivity = null;

    public FilterEnumAdapter(List<Object> data, AppCompatActivity mActivity) {
        this.contentList = data;
        this.mAdapter = this;
        this.mActivity = mActivity;
        // Runs during construction, so the disk read happens on the constructing thread and the
        // network request is sent right away.
        checkRemoteStyles();
    }

    private void checkRemoteStyles() {
        boolean isLocalRestored = false;
        Style localStyle = null;
        File styleFile = new File(mActivity.getFilesDir().getAbsolutePath(),
                "style_def");
        // With no saved file the list stays as passed in until the network reply arrives.
        if (styleFile.exists()) {
            try (FileInputStream fis = new FileInputStream(styleFile);
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                localStyle = (Style) is.readObject();
                // Inserted at index 0, so remote styles appear ahead of the built-in entries.
                contentList.addAll(0, localStyle.getStyleItemList());
                isLocalRestored = true;
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Final copies so the anonymous Callback below can capture them.
        final boolean finalIsLocalRestored = isLocalRestored;
        final Style finalLocalStyle = localStyle;

        App.getHttpCenter().getApi().getStyles(new Callback<Style>() {
            @Override
            public void success(Style style, Response response) {
                if (finalIsLocalRestored) {
                    // Removes the very instances added from disk, so this works even if StyleItem
                    // only has identity equality. For example, [F1, F2] with saved [A, B] becomes
                    // [A, B, F1, F2]; a reply of [C] then gives [F1, F2] and finally [C, F1, F2].
                    contentList.removeAll(finalLocalStyle.getStyleItemList());
                }
                contentList.addAll(0, style.getStyleItemList());
                mAdapter.notifyDataSetChanged();
                // Overwrites the file (append is false), so the next launch restores this reply.
                saveStyleToDisk(style);
            }

            private void saveStyleToDisk(Style style) {
                File styleFile = new File(mActivity.getFilesDir().getAbsolutePath(),
                        "style_def");
                try (FileOutputStream fos = new FileOutputStream(styleFile, false);
                     ObjectOutputStream os = new ObjectOutputStream(fos)) {
                    os.writeObject(style);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // On failure the items restored from disk stay in the list.
            @Override
            public void failure(RetrofitError error) {
                //do nothing
            }
        });
    }

    /**
     * Clears the selection and the result cache, then re-binds all rows so squares and dimming
     * update. It assigns a new map, so a map got earlier from getTempPathMap keeps the old
     * entries. isDownloading is left untouched.
     */
    public void reset() {
        this.isTransforming = false;
        this.currentName = "";
        this.tempPathMap = new HashMap<String, String>();
        mAdapter.notifyItemRangeChanged(0, this.contentList.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Items of any other class map to -1, which neither switch below handles.
        return contentList.get(position) instanceof Filters ? ENUM_TYPE :
                contentList.get(position) instanceof Style.StyleItem ?
                        REMOTE_TYPE : -1;
    }

    @Override
    public FilterEnumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case ENUM_TYPE:
                view = App.getLayoutInflater().inflate(R.layout.item_filter_selector, parent, false);
                break;
            case REMOTE_TYPE:
                view = App.getLayoutInflater().inflate(R.layout.remote_filter_selector,
                        parent, false);
                break;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterEnumAdapter.ViewHolder holder, int position) {
        // Dispatches on the holder's view type to the matching bind overload.
        switch (holder.getItemViewType()) {
            case ENUM_TYPE:
                holder.bind((Filters) contentList.get(position));
                break;
            case REMOTE_TYPE:
                holder.bind((Style.StyleItem) contentList.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    public void setActivity(AppCompatActivity activity) {
        this.mActivity = activity;
    }

    public List<Object> getContentList() {
        return contentList;
    }

    public HashMap<String, String> getTempPathMap() {
        return tempPathMap;
    }

    /**
     * An inner (non-static) class so its handlers can read and change the adapter's shared flags
     * and map.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private SquareImageView sivFilter;
        private TextView tvFilter;
        private ImageView ivSquare;
        private ImageView ivGreenSquare;

        public ViewHolder(View itemView) {
            super(itemView);
            sivFilter = (SquareImageView) itemView.findViewById(R.id.siv_filter);
            tvFilter = (TextView) itemView.findViewById(R.id.tv_filter);
            ivSquare = (ImageView) itemView.findViewById(R.id.iv_square);
            ivGreenSquare = (ImageView) itemView.findViewById(R.id.iv_green_square);
        }

        public void bind(final Style.StyleItem styleItem) {
            // name and color
            final String name = styleItem.getName();
            final String color = styleItem.getColor();
            tvFilter.setText(name);
            // Color.parseColor throws IllegalArgumentException if the color string cannot be
            // parsed.
            tvFilter.setBackgroundColor(Color.parseColor(color));
            // thumb
            String thumbAddress = styleItem.getThumbName();
            // The thumb name is appended to a fixed base address, and the image loader fetches it
            // asynchronously into sivFilter.
            thumbAddress = "http://styles.example/style/" + thumbAddress;
            App.getImageLoader().displayImage(thumbAddress, sivFilter);
            // model
            final String modelName = styleItem.getModelName();
            // Available only when the model file resolves inside the files directory and exists.
            if (!isModelAvailable(modelName)) {
                // A grey overlay marks the model as not yet downloaded.
                sivFilter.setColorFilter(Color.parseColor("#CC666666"));
                // show download sign
                itemView.findViewById(R.id.tv_download).setVisibility(View.VISIBLE);
                // While the model is missing, a tap starts a download instead of a transform.
                sivFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDownloading) {
                            Snackbar.make(sivFilter, "正在下载中，请稍候", Snackbar.LENGTH_SHORT)
                                    .show();
                        } else {
                            startDownload(modelName);
                        }

                    }
                });
            } else {
                // The overlay is cleared first, because a recycled holder may carry the download
                // dimming from another item.
                sivFilter.clearColorFilter();
                itemView.findViewById(R.id.tv_download).setVisibility(View.INVISIBLE);
                // While a transform runs, every row but the selected one is dimmed.
                if (isTransforming && !name.equals(currentName)) {
                    sivFilter.setColorFilter(Color.parseColor("#CC666666"));
                } else {
                    sivFilter.clearColorFilter();
                }
                if (name.equals(currentName)) {
                    ivSquare.setVisibility(View.VISIBLE);
                } else {
                    ivSquare.setVisibility(View.INVISIBLE);
                }
                // display the green square if a cached image exist
                if (tempPathMap.get(name) != null) {
                    ivGreenSquare.setVisibility(View.VISIBLE);
                } else {
                    ivGreenSquare.setVisibility(View.INVISIBLE);
                }
                sivFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps during a running transform are ignored.
                        if (isTransforming) {
                            return;
                        }
                        final SquareImageView sivPhoto = (SquareImageView)
                                mActivity.findViewById(R.id.siv_photo);
                        // The photo view's tag holds the chosen photo's Uri; a null tag means no
                        // photo is selected yet.
                        if (sivPhoto.getTag() == null) {
                            Snackbar.make(sivPhoto, "请先选择一张照片", Snackbar.LENGTH_SHORT).show();
                        } else {
                            // check for cached version of the transformed image
                            if (tempPathMap.get(name) != null) {
                                // Cache hit: no transform runs. The selection moves here and the
                                // action bar and status bar take this filter's color.
                                isTransforming = false;
                                currentName = name;
                                mAdapter.notifyItemRangeChanged(0, contentList.size());
                                ActionBar bar = mActivity.getSupportActionBar();
                                bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = mActivity.getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    // On Lollipop and later the status bar is tinted with a darker
                                    // shade of the filter color.
                                    window.setStatusBarColor(MiscHelper.darkenColor(color));
                                }
                                // loadImageSync decodes the cached file on the current thread,
                                // which here is the UI thread inside the click.
                                Bitmap resBM = App.getImageLoader().loadImageSync(tempPathMap.get(name));
                                // The app name is drawn onto the bitmap in the filter's color
                                // before it is shown.
                                resBM = MiscHelper.setAppnameToBitmap(mActivity, resBM, "图 糖", color);
                                sivPhoto.setImageBitmap(resBM);
                            } else {
                                // The flag and selection are set and all rows re-bound before the
                                // work starts, so the other rows dim and further taps are ignored
                                // at once.
                                isTransforming = true;
                                currentName = name;
                                mAdapter.notifyItemRangeChanged(0, contentList.size());
                                ((MainActivity) mActivity).freezeButtons();
                                ((MainActivity) mActivity).startTransformAnimation(color);
                                Uri photoUri = (Uri) sivPhoto.getTag();
                                // The remote branch gives the transformer a File under the files
                                // directory, while the built-in branch passes the model name
                                // itself.
                                File modelFile = new File(mActivity.getFilesDir().getAbsolutePath(),
                                        modelName);
                                // The listener is set statically on TensorflowImageTransformer, so
                                // each new transform replaces the previous one.
                                TensorflowImageTransformer.setTransformFinishListener(new TensorflowImageTransformer.TransformFinishListener() {
                                    @Override
                                    public void onFinish(final Uri tempFileUri, final Bitmap resBM) {
                                        // Switches to the UI thread before touching the map, the
                                        // views and the activity.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Storing the result URI makes the next tap on this
                                                // name take the cache branch.
                                                tempPathMap.put(name, tempFileUri.toString());
                                                ((MainActivity) mActivity).stopAnimation(resBM, color);
                                                isTransforming = false;
                                                ((MainActivity) mActivity).releaseButtons();
                                                System.gc();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure() {
                                        // Clears the flag and re-binds so the dimming lifts.
                                        // currentName is kept, so the square stays on the row that
                                        // failed.
                                        Snackbar.make(sivPhoto, "出现问题，请再试一次", Snackbar.LENGTH_SHORT).show();
                                        isTransforming = false;
                                        mAdapter.notifyItemRangeChanged(0, contentList.size());
                                        ((MainActivity) mActivity).releaseButtons();
                                    }
                                });
                                // Starts the transform; its result comes back only through the
                                // listener set above.
                                TensorflowImageTransformer.doTransform(mActivity, photoUri, modelFile);
                            }
                        }
                    }
                });
            }
        }

        private void startDownload(String modelName) {
            // A Handler created here binds to the looper of the calling thread, the UI thread in
            // onClick, so the receiver's callbacks can touch views.
            Handler handler = new Handler();
            String url = "http://styles.example/style/" + modelName;
            Intent intent = new Intent(mActivity, DownloadService.class);
            // construct a temporary DownloadReceiver
            File modelFile = new File(mActivity.getFilesDir().getAbsolutePath(),
                    modelName);
            // Stops when the model name resolves outside the files directory. For example, "../x"
            // resolves to a sibling of the files directory and fails the prefix check.
            if (!isInFilesDir(modelFile)) {
                return;
            }
            // The receiver is given the same target path that the service is told to write.
            final DownloadReceiver downloadReceiver = new DownloadReceiver(handler,
                    modelFile.getAbsolutePath());
            downloadReceiver.setDownloadReceiverListener(new DownloadReceiver.DownloadReceiverListener() {
                @Override
                public void onDownloadStart(String filepath) {
                    // Set only when the service reports a start, so quick repeated taps before
                    // that point are not blocked.
                    isDownloading = true;
                }

                @Override
                public void onDownloadFinish(String filepath) {
                    // Updates this holder's views, then re-binds all rows so this row's tap
                    // handler becomes the transform handler now that the file exists.
                    itemView.findViewById(R.id.tv_download).setVisibility(View.INVISIBLE);
                    sivFilter.clearColorFilter();
                    isDownloading = false;
                    mAdapter.notifyItemRangeChanged(0, contentList.size());
                }

                @Override
                public void onDownloadProgress(String filepath, int progress) {
                    // A progress of 42 is shown as the label followed by "42%".
                    String sProgress = "下载中 " + progress + "%";
                    ((TextView) itemView.findViewById(R.id.tv_download)).setText(sProgress);
                }
            });

            // These extras, url, filename and receiver, are the keys DownloadService is given.
            intent.putExtra("url", url);
            intent.putExtra("filename", modelFile.getAbsolutePath());
            intent.putExtra("receiver", downloadReceiver);
            mActivity.startService(intent);
        }

        private boolean isModelAvailable(String assetName) {
            File modelFile = new File(mActivity.getFilesDir().getAbsolutePath(),
                    assetName);
            return isInFilesDir(modelFile) && modelFile.exists();
        }

        /**
         * The separator is appended so a sibling such as "files2" does not pass the prefix test.
         * An IOException from canonicalisation counts as outside.
         */
        private boolean isInFilesDir(File file) {
            try {
                String base = mActivity.getFilesDir().getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Built-in filters need no availability check or download; their thumbnails come from the
         * app's assets through the image loader's assets scheme.
         */
        public void bind(Filters filter) {
            String thumbName = filter.getThumbName();
            final String modelName = filter.getModelName();
            final String name = filter.getName();
            final String color = filter.getColor();
            // thumb
            String thumbUri = "assets://" + thumbName;
            App.getImageLoader().displayImage(thumbUri, sivFilter);
            // name and color
            tvFilter.setText(name);
            tvFilter.setBackgroundColor(Color.parseColor(color));
            // Same dimming, square and cache marker rules as for remote items.
            if (isTransforming && !name.equals(currentName)) {
                sivFilter.setColorFilter(Color.parseColor("#CC666666"));
            } else {
                sivFilter.clearColorFilter();
            }
            if (name.equals(currentName)) {
                ivSquare.setVisibility(View.VISIBLE);
            } else {
                ivSquare.setVisibility(View.INVISIBLE);
            }
            // display the green square if a cached image exist
            if (tempPathMap.get(name) != null) {
                ivGreenSquare.setVisibility(View.VISIBLE);
            } else {
                ivGreenSquare.setVisibility(View.INVISIBLE);
            }
            sivFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onClick(View v) {
                    if (isTransforming) {
                        return;
                    }
                    final SquareImageView sivPhoto = (SquareImageView)
                            mActivity.findViewById(R.id.siv_photo);
                    if (sivPhoto.getTag() == null) {
                        Snackbar.make(sivPhoto, "请先选择一张照片", Snackbar.LENGTH_SHORT).show();
                    } else {
                        // check for cached version of the transformed image
                        if (tempPathMap.get(name) != null) {
                            isTransforming = false;
                            currentName = name;
                            mAdapter.notifyItemRangeChanged(0, contentList.size());
                            ActionBar bar = mActivity.getSupportActionBar();
                            bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = mActivity.getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(MiscHelper.darkenColor(color));
                            }
                            Bitmap resBM = App.getImageLoader().loadImageSync(tempPathMap.get(name));
                            resBM = MiscHelper.setAppnameToBitmap(mActivity, resBM, "图 糖", color);
                            sivPhoto.setImageBitmap(resBM);
                        } else {
                            isTransforming = true;
                            currentName = name;
                            mAdapter.notifyItemRangeChanged(0, contentList.size());
                            ((MainActivity) mActivity).freezeButtons();
                            ((MainActivity) mActivity).startTransformAnimation(color);
                            Uri photoUri = (Uri) sivPhoto.getTag();
                            TensorflowImageTransformer.setTransformFinishListener(new TensorflowImageTransformer.TransformFinishListener() {
                                @Override
                                public void onFinish(final Uri tempFileUri, final Bitmap resBM) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tempPathMap.put(name, tempFileUri.toString());
                                            ((MainActivity) mActivity).stopAnimation(resBM, color);
                                            isTransforming = false;
                                            ((MainActivity) mActivity).releaseButtons();
                                            System.gc();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    Snackbar.make(sivPhoto, "出现问题，请再试一次", Snackbar.LENGTH_SHORT).show();
                                    isTransforming = false;
                                    mAdapter.notifyItemRangeChanged(0, contentList.size());
                                    ((MainActivity) mActivity).releaseButtons();
                                }
                            });
                            // Passes the model name as it is, unlike the remote branch, which
                            // passes a File in the files directory.
                            TensorflowImageTransformer.doTransform(mActivity, photoUri, modelName);
                        }
                    }
                }
            });
        }
    }
}
