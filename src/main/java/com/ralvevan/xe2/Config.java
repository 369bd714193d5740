package com.ralvevan.xe2;

/**
 * Constants shared by the networking classes.
 */
public class Config {
    // App version.
    public static final int APP_VERSION = 1;

    // Server API address.
    public static final String API_ADDRESS = "http://styles-bucket.example";
}
