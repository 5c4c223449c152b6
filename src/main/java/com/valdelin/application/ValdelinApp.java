/*
 * Builds one Volley request queue as the application starts and keeps it in a static field for
 * every later request to use.
 */
package com.valdelin.application;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ValdelinApp extends Application {

    public static RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mRequestQueue = Volley.newRequestQueue(this);
    }
}
