/*
 * Builds one Retrofit adapter for the configured server address at construction, then hands out
 * Api implementations created from it.
 */
package com.ralvevan.xe2;

import retrofit.RestAdapter;

public class HttpCenter {
    private static final String TAG = "HTTP_CENTER";

    private RestAdapter restAdapter=null;

    public HttpCenter(){
        initRestAdapter();
    }

    private void initRestAdapter() {
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(Config.API_ADDRESS)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
    }

    // Lazily recreates the adapter if it has not been built.
    private RestAdapter getRestAdapter() {
        RestAdapter restAdapter = this.restAdapter;
        if (restAdapter == null) {
            initRestAdapter();
            restAdapter = this.restAdapter;
        }
        return restAdapter;
    }

    public Api getApi() {
        // Callers get an Api implementation backed by the shared adapter, so every request uses
        // its endpoint and BASIC logging.
        return getRestAdapter().create(Api.class);
    }
}
