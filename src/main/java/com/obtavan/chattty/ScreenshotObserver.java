/*
 * Detects screenshots on older Android by watching the external MediaStore images collection and
 * checking the display name of each changed item. start registers the observer for the collection
 * and its descendants. Each onChange queries the changed URI's display name and calls the listener
 * when the name contains "screenshot" in any letter case. When no name can be read, it asks the
 * listener to request permissions instead. stop unregisters the observer.
 */
package com.obtavan.chattty;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

public class ScreenshotObserver extends ContentObserver {

    public interface ScreenshotDetectedListener {
        void onScreenshotDetected();
        void requestPermitionsForMediaStore();
    }

    private static final String TAG = "ScreenshotObserver";

    private final Context context;

    /**
     * Holds the last URI handled, so that an immediate repeat notification for the same item is
     * ignored. Only back-to-back repeats are caught: the sequence A, B, A handles A twice.
     */
    private Uri lastUri = null;

    private final ContentResolver contentResolver;
    private final ScreenshotDetectedListener listener;

    public ScreenshotObserver(Handler handler, Context context, ScreenshotDetectedListener listener) {
        super(handler);
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        if (lastUri != null && lastUri.equals(uri)) {
            return;
        }

        lastUri = uri;

        String fileName = getFileNameFromUri(uri);
        // A null name covers a null cursor, an empty result and a query that threw, and all three
        // are treated as a permission problem.
        if (fileName == null) {
            Log.w(TAG, "Couldn't get file name from URI, check permissions.");
            if (listener != null) {
                listener.requestPermitionsForMediaStore();
            }
        } else {
            // The check uses the default locale. For example, "Screenshot_1.png" becomes
            // "screenshot_1.png" and matches, while "IMG_1.jpg" is ignored.
            if (fileName.toLowerCase().contains("screenshot")) {
                if (listener != null) {
                    listener.onScreenshotDetected();
                }
            }
        }
    }

    public void start() {
        // Register the ContentObserver
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
    }

    public void stop() {
        // Unregister the ContentObserver
        contentResolver.unregisterContentObserver(this);
    }

    /**
     * Returns the DISPLAY_NAME from the first row of the query, or null if the query returns no
     * cursor, returns no rows or throws. The cursor is closed on every path.
     */
    private String getFileNameFromUri(Uri uri) {
        String fileName = null;
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column is found because the projection requested it.
                fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get file name from Uri", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileName;
    }
}
