/*
 * Stand-in for the welcome-screen library, which is not served: shows the welcome activity once.
 */
package com.stephentuso.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class WelcomeHelper {
    private final Activity activity;
    private final Class<? extends WelcomeActivity> welcomeActivityClass;

    public WelcomeHelper(Activity activity, Class<? extends WelcomeActivity> welcomeActivityClass) {
        this.activity = activity;
        this.welcomeActivityClass = welcomeActivityClass;
    }

    /**
     * Starts the welcome activity and returns true, unless the activity is being recreated or the
     * intro has been seen and dismissed before.
     */
    public boolean show(Bundle savedInstanceState) {
        if (savedInstanceState != null || preferences(activity).getBoolean(welcomeActivityClass.getName(), false)) {
            return false;
        }
        activity.startActivity(new Intent(activity, welcomeActivityClass));
        return true;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.stephentuso.welcome", Context.MODE_PRIVATE);
    }
}
