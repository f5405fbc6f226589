package org.qtproject.qt5.android.bindings;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the helpers the native side creates (Call).
 */
public class PMApplication extends Application {
    /**
     * Null until onCreate has run; anything that reads it earlier gets null.
     */
    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
