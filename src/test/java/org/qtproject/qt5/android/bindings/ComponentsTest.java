/*
 * Exercises four Android-side components under Robolectric: a trampoline activity that forwards an
 * opened file to PMActivity, PMI2PDService's foreground notification and Messenger replies,
 * SurfaceTextureListener's frame callback, and ScreenOrientationHelper's orientation setters.
 * Native callbacks land in the shadows in NativeSide, which record each call in the shared
 * NativeSide.calls list. setUp clears that list so one test's calls cannot satisfy another's
 * assertions. Steps that travel through the main looper are run with NativeSide.idle, because
 * Robolectric does not deliver posted messages until the looper is idled.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.obtavan.chattty.helpers.ScreenOrientationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Opening a file with the app, the I2P service, camera frames and screen orientation. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        NativeSide.calls.clear();
    }

    @Test
    public void openedFileIsHandedToTheMainActivity() {
        // The incoming intent carries FLAG_ACTIVITY_CLEAR_TOP. The forwarded intent is expected to
        // drop it, add FLAG_ACTIVITY_NEW_TASK and keep the read-grant flag. The flags are
        // therefore compared as an exact value rather than tested bit by bit.
        Intent shared = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://files/a.pdf"), "application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "a.pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup() runs create, start and resume, so the forward happens inside the lifecycle and
        // is already queued for getNextStartedActivity.
        Activity trampoline = Robolectric.buildActivity(PMOpenFileActivity.class, shared).setup().get();

        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(PMActivity.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, forwarded.getAction());
        assertEquals(shared.getData(), forwarded.getData());
        assertEquals("application/pdf", forwarded.getType());
        assertEquals("a.pdf", forwarded.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, forwarded.getFlags());
        // After forwarding, the trampoline is expected to finish itself rather than stay on the
        // back stack.
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void i2pServiceRunsInTheForegroundAndAnswersItsLastClient() throws Exception {
        // Only create() is called, with no start command, so the foreground notification must
        // already be posted from onCreate.
        PMI2PDService service = Robolectric.buildService(PMI2PDService.class).create().get();
        assertEquals(777, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.mivevo.me", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The channel is expected to exist with IMPORTANCE_NONE while the notification on it is
        // ongoing.
        assertEquals(NotificationManager.IMPORTANCE_NONE, app.getSystemService(NotificationManager.class).getNotificationChannel("com.mivevo.me").getImportance());

        List<String> received = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each reply is recorded as "what b32", so the expected "0 abc.b32.i2p" means what
                // 0 with the address in the "b32" bundle key.
                received.add(msg.what + " " + msg.getData().getString("b32"));
            }
        });
        // This address is sent before any client has sent its replyTo. The final list holds only
        // the later address, so it is expected to be dropped rather than queued.
        service.sendB32("before.b32.i2p");
        Message hello = Message.obtain(null, 9);
        hello.replyTo = client;
        // The service's binder is wrapped in a Messenger, and the what-9 message carries the
        // client Messenger as replyTo.
        new Messenger(service.onBind(new Intent())).send(hello);
        // Delivery goes through the main looper, so without this idle the service would not yet
        // know the client when the next address is sent.
        NativeSide.idle();
        service.sendB32("abc.b32.i2p");
        NativeSide.idle();
        assertEquals(List.of("0 abc.b32.i2p"), received);
    }

    @Test
    public void cameraFramesReachTheCallbackUntilCleanup() {
        // 77 is the callback handle passed to the native frameAvailable. After cleanup, frames
        // still reach native with handle 0, so the calls read "frameAvailable 77 true" and then
        // "frameAvailable 0 true".
        SurfaceTextureListener listener = new SurfaceTextureListener(77);
        SurfaceTexture texture = new SurfaceTexture(0);
        listener.onFrameAvailable(texture);
        listener.cleanup();
        listener.onFrameAvailable(texture);
        assertEquals(List.of("frameAvailable 77 true", "frameAvailable 0 true"), NativeSide.calls);
    }

    @Test
    public void orientationHelperSetsEachOrientation() {
        // Each setter is checked right after its call, and consecutive values all differ, so a
        // setter that did nothing would leave the previous value and fail.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenOrientationHelper helper = new ScreenOrientationHelper(activity);
        helper.setLandscapeOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        helper.setReversePortraitOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        helper.setReverseLandscapeOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        helper.setPortraitOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
