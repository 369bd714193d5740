/*
 * Declares two GET endpoints that Retrofit runs asynchronously, handing each parsed response to
 * its Callback.
 */
package com.ralvevan.xe2;

import com.ralvevan.xe2.model.AppStatus;
import com.ralvevan.xe2.model.Style;

import retrofit.Callback;
import retrofit.http.GET;

public interface Api {
    @GET("/status")
    public void getAppStatus(Callback<AppStatus> callback);

    @GET("/styles")
    public void getStyles(Callback<Style> callback);
}
