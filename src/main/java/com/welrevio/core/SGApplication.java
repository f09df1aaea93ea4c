package com.welrevio.core;

import android.app.Application;

import com.welrevio.core.executor.SGApplicationExecutor;

/**
 * The app's start: hands the application to the SDK as soon as it is created.
 */
public class SGApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SGApplicationExecutor.startWork(this);
    }
}
