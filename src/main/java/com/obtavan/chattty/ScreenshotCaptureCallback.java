/*
 * Forwards screenshots of an activity to a listener through the platform screen-capture callback,
 * which exists only from API 34. The constructor builds that callback only when the API check
 * passes and leaves it null otherwise. start registers it with the activity and stop unregisters
 * it. On older devices the constructor, start and stop only log a warning.
 */
package com.obtavan.chattty;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

// Implementation of callback for screenshot detection. Available only on Android >= 14.
public class ScreenshotCaptureCallback {

    public interface ScreenshotDetectedListener {
        void onScreenshotDetected();
    }

    private static final String TAG = "ScreenshotCaptureCallback";
    /**
     * Computed once per instance; it guards every use of screenCaptureCallback, which is null
     * below API 34, where the Activity register and unregister methods do not exist.
     */
    private final boolean API34 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    private final Activity activity;
    private final ScreenshotDetectedListener listener;
    private final Activity.ScreenCaptureCallback screenCaptureCallback;

    public ScreenshotCaptureCallback(Activity activity, ScreenshotDetectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        if (API34) {
            this.screenCaptureCallback = new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    if (listener != null) {
                        listener.onScreenshotDetected();
                    }
                }
            };
        } else {
            this.screenCaptureCallback = null;
            Log.w(TAG, "Screenshot detection is not supported on this device.");
        }
    }

    public void start() {
        if (API34) {
            // The main executor makes the listener run on the activity's main thread.
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), screenCaptureCallback);
        } else {
            Log.w(TAG, "Screenshot detection is not supported on this device.");
        }
    }

    public void stop() {
        if (API34) {
            activity.unregisterScreenCaptureCallback(screenCaptureCallback);
        } else {
            Log.w(TAG, "Screenshot detection is not supported on this device.");
        }
    }

}
