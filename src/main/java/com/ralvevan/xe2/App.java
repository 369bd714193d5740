/*
 * Stores this Application in a static field on creation, builds one HttpCenter, and initialises
 * the global ImageLoader with memory and disk caching as its default display options.
 * getHttpCenter and getLayoutInflater dereference that field, so calling them before onCreate has
 * run throws NullPointerException.
 */
package com.ralvevan.xe2;

import android.app.Application;
import android.view.LayoutInflater;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the application instance and hands out the shared HTTP center, layout inflater and image
 * loader (assets://, file:// and http:// images).
 */
public class App extends Application {
    private static App instance;
    private HttpCenter httpCenter;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        httpCenter = new HttpCenter();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // ImageLoader is a process-wide singleton, so this init must run before any getImageLoader
        // caller displays an image.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public static HttpCenter getHttpCenter() {
        return instance.httpCenter;
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(instance);
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }
}
