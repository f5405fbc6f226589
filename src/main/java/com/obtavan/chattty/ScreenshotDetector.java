/*
 * Picks one screenshot-detection backend for an activity and routes its events into native
 * methods. On API 34 and above it wraps ScreenshotCaptureCallback. Below that it uses
 * ScreenshotObserver, a MediaStore content observer, which can also ask the native side for
 * media-read permission. Only the backend that matches API34 is created, so the other field stays
 * null, and start and stop branch on the same flag to reach the one that exists.
 */
package com.obtavan.chattty;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

public class ScreenshotDetector {

    private final static String TAG = "ScreenshotDetector";
    
    /**
     * This is the same check ScreenshotCaptureCallback makes, so both classes agree on which
     * backend is usable.
     */
    private final boolean API34 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    private ScreenshotObserver screenshotObserverImpl = null;
    private ScreenshotCaptureCallback screenshotCaptureCallbackImpl = null;

    private final Activity activity;

    public ScreenshotDetector(Activity activity) {
        this.activity = activity;

        if (API34) {
            Log.d(TAG, "Using ScreenshotCaptureCallback.");
            screenshotCaptureCallbackImpl = new ScreenshotCaptureCallback(activity, new ScreenshotCaptureCallback.ScreenshotDetectedListener() {
                @Override
                public void onScreenshotDetected() {
                    Log.d(TAG, "Screenshot detected.");
                    ScreenshotDetector.this.onScreenshotDetected();
                }
            });
        } else {
            Log.d(TAG, "Using ScreenshotObserver.");
            // A Handler on the main looper makes the observer's onChange calls arrive on the main
            // thread.
            screenshotObserverImpl = new ScreenshotObserver(new Handler(activity.getMainLooper()), activity, new ScreenshotObserver.ScreenshotDetectedListener() {
                @Override
                public void onScreenshotDetected() {
                    Log.d(TAG, "Screenshot detected.");
                    ScreenshotDetector.this.onScreenshotDetected();
                }

                @Override
                public void requestPermitionsForMediaStore() {
                    Log.d(TAG, "Requesting permissions for MediaStore.");
                    ScreenshotDetector.this.requestPermitionsForMediaStore();
                }
            });
        }        
    }

    public void start() {
        Log.d(TAG, "Starting screenshot detector.");

        if (API34) {
            screenshotCaptureCallbackImpl.start();
        } else {
            screenshotObserverImpl.start();
        }
    }

    public void stop() {
        Log.d(TAG, "Stopping screenshot detector.");

        if (API34) {
            screenshotCaptureCallbackImpl.stop();
        } else {
            screenshotObserverImpl.stop();
        }
    }

    /**
     * Implemented in native code through JNI; calling it before the native library has bound it
     * throws UnsatisfiedLinkError.
     */
    public native void onScreenshotDetected(); // Event that a screenshot has been detected.
    /**
     * Reached when the observer cannot read a file name for a changed media item.
     */
    public native void requestPermitionsForMediaStore();
}
