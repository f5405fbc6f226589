/*
 * Checks both screenshot paths against a record of native calls that is cleared before each test.
 * The first test starts a ScreenshotDetector on a Robolectric activity and finds the activity's
 * capture registration by name through NativeSide.get. It then invokes the registered observer's
 * onScreenCaptured by reflection, expects one onScreenshotDetected native call, and expects the
 * registration to be gone after stop. The second test registers the Images provider under the
 * MediaStore authority and feeds four change URIs to a ScreenshotObserver whose listener records
 * what it is told.
 */
package com.obtavan.chattty;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.NativeSide;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Screenshot detection: the capture callback (API 34+) and the MediaStore observer (below 34). */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    /**
     * This is the same list object as NativeSide.calls, so clearing it in setUp resets what every
     * test checks.
     */
    private final List<String> calls = NativeSide.calls;

    @Before
    public void setUp() {
        calls.clear();
    }

    @Test
    public void captureCallbackReportsScreenshotsWhileStarted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenshotDetector detector = new ScreenshotDetector(activity);
        detector.start();
        Object handler = NativeSide.get(activity, "mScreenCaptureCallbackHandler");
        // Exactly one registration after start shows that the detector registered with the
        // activity; the same map must be empty after stop.
        assertEquals(1, ((Map<?, ?>) NativeSide.get(handler, "mScreenCaptureRegistrations")).size());
        Object observer = NativeSide.get(handler, "mObserver");
        Method captured = observer.getClass().getMethod("onScreenCaptured");
        captured.invoke(observer);
        // Flushing the foreground scheduler runs anything the callback posted before calls is
        // checked.
        Robolectric.flushForegroundThreadScheduler();
        assertEquals(List.of("onScreenshotDetected"), calls);

        detector.stop();
        assertEquals(0, ((Map<?, ?>) NativeSide.get(handler, "mScreenCaptureRegistrations")).size());
    }

    /** MediaStore's images: one row a URI, named by its last segment. */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            // A last segment of "0" gives an empty cursor, and any other segment comes back as the
            // single DISPLAY_NAME. Each test URI therefore chooses the file name the observer
            // sees.
            if (!uri.getLastPathSegment().equals("0")) {
                cursor.addRow(new Object[]{uri.getLastPathSegment()});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void mediaStoreObserverMatchesScreenshotNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        List<String> seen = new ArrayList<>();
        ScreenshotObserver observer = new ScreenshotObserver(new Handler(Looper.getMainLooper()), activity, new ScreenshotObserver.ScreenshotDetectedListener() {
            @Override public void onScreenshotDetected() { seen.add("screenshot"); }
            @Override public void requestPermitionsForMediaStore() { seen.add("permissions"); }
        });
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Four changes must give exactly two entries. The repeated screenshot URI is reported only
        // once, and the two other URIs together add only the permission request.
        observer.onChange(false, Uri.withAppendedPath(images, "Screenshot_20261212.png"));
        observer.onChange(false, Uri.withAppendedPath(images, "Screenshot_20261212.png"));
        observer.onChange(false, Uri.withAppendedPath(images, "IMG_0001.jpg"));
        observer.onChange(false, Uri.withAppendedPath(images, "0"));
        assertEquals(List.of("screenshot", "permissions"), seen);
    }
}
