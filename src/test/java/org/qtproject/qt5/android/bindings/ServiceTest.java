/*
 * Robolectric tests that drive PMService through its binder Messenger, its public methods and
 * onStartCommand intents, then read the results from the shadow notification manager, the started
 * activities and services, the broadcasts, the wake lock and the NativeSide.calls record. Each
 * test starts from a service freshly created in setUp, with the shared call record emptied.
 * Wherever a test sends messages or starts an activity, it calls NativeSide.idle() before reading
 * the record, so the checks run only after that step. Expected native calls are compared as whole
 * ordered lists, so any extra, missing or reordered call fails a test.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.view.Surface;

import com.mivevo.me.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

/** PMService: messaging, screen lock, notifications, call notification and its actions, foreground, badge. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications posted in the tests are looked up through shadowOf(nm) by tag and id.
     */
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Replaced before every test, so no notification or registration state carries over through
     * this field.
     */
    private PMService service;

    @Before
    public void setUp() {
        // create() runs onCreate before any test body, so the five channels counted in the
        // notification test already exist by then.
        service = Robolectric.buildService(PMService.class).create().get();
        // calls is static and outlives a single test, so it is cleared here to keep earlier tests'
        // calls out of each expected list.
        NativeSide.calls.clear();
    }

    /**
     * Builds a Message with the given what code and one extra: a Boolean is stored with putBoolean
     * and anything else is cast to String, so message(400, "foreground", true) carries a boolean
     * while any other value type would throw ClassCastException.
     */
    private static Message message(int what, String key, Object value) {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        if (value instanceof Boolean) {
            data.putBoolean(key, (Boolean) value);
        } else {
            data.putString(key, (String) value);
        }
        msg.setData(data);
        return msg;
    }

    /** A client that registers with the service (2) and keeps what the service sends it. */
    private List<Message> registerClient() throws Exception {
        List<Message> received = new ArrayList<>();
        Message msg = Message.obtain(null, 2);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The Looper recycles a Message once handleMessage returns, so a copy is kept
                // instead of m itself.
                received.add(Message.obtain(m));
            }
        });
        // Sends the registration (what 2) with replyTo set, so the service can later send messages
        // back to this client.
        new Messenger(service.onBind(new Intent())).send(msg);
        // Without this the registration may not have been handled yet when the caller starts
        // sending intents.
        NativeSide.idle();
        return received;
    }

    @Test
    public void messagesReachTheNativeSide() throws Exception {
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        messenger.send(message(0, "json", "{\"r\":1}"));
        messenger.send(message(1, "push", "p1"));
        // p2 falls between blockService and unblockService, and the expected list has only p1 and
        // p3, so pushes received while blocked never reach the native side.
        messenger.send(message(5, "message", "blockService"));
        messenger.send(message(1, "push", "p2"));
        messenger.send(message(5, "message", "unblockService"));
        messenger.send(message(1, "push", "p3"));
        Message video = message(3, "sessionId", "s1");
        video.getData().putString("p2pHash", "peer");
        video.getData().putParcelable("surface", new Surface(new SurfaceTexture(0)));
        video.getData().putInt("surfaceWidth", 640);
        video.getData().putInt("surfaceHeight", 480);
        messenger.send(video);
        // Codes 400 and 401 pass their boolean extras on as applicationState true and
        // applicationLoaded false.
        messenger.send(message(400, "foreground", true));
        messenger.send(message(401, "loaded", false));
        messenger.send(message(5, "message", "onDestroy"));
        NativeSide.idle();

        // The expected list follows the send order, so the service handles these messages in the
        // order they arrive.
        assertEquals(List.of("incomingRequest {\"r\":1}", "incomingPush p1", "incomingPush p3",
                "incomingVideoSurface s1 peer true 640 480", "applicationState true", "applicationLoaded false",
                "activityDestroying"), NativeSide.calls);
    }

    @Test
    public void screenLockReachesTheActivityWhichReportsItsState() {
        // No activity has registered yet, so the service only logs that its activity messenger is
        // null.
        service.startScreenLock();
        assertTrue(ShadowLog.getLogsForTag("PMService").stream().anyMatch(item -> item.msg.contains("Activity messenger is null")));

        // This bound instance is not the one from setUp; the activity built next registers with
        // it.
        PMService bound = NativeSide.bindPMService();
        ActivityController<PMActivity> activity = Robolectric.buildActivity(PMActivity.class).setup();
        NativeSide.idle();
        bound.startScreenLock();
        NativeSide.idle();
        // getLatestWakeLock returns the most recently created lock, which is the one
        // startScreenLock made.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        bound.stopScreenLock();
        NativeSide.idle();
        assertFalse(lock.isHeld());

        NativeSide.calls.clear();
        // A pause followed by a resume yields applicationState false then true; the later pause,
        // stop and destroy add false and activityDestroying, and stop adds nothing.
        activity.pause().resume();
        NativeSide.idle();
        activity.pause().stop().destroy();
        NativeSide.idle();
        assertEquals(List.of("applicationState false", "applicationState true", "applicationState false",
                "activityDestroying"), NativeSide.calls);
    }

    @Test
    public void messageNotificationsUseTheirChannelsAndOpenTheChat() throws Exception {
        assertEquals(5, nm.getNotificationChannels().size());

        // The tag passed here (chat1) is the notification tag, and its id is 0, which is how the
        // next line finds it.
        service.shootNotification("Bob", "hi", "chat1", true, true);
        Notification loud = shadowOf(nm).getNotification("chat1", 0);
        assertEquals(PMService.mNotificationChannelId, loud.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.incoming_message_sound),
                nm.getNotificationChannel(loud.getChannelId()).getSound());
        // The loud channel vibrates 150 ms and then 300 ms, while the silent channel plays the
        // silence resource instead.
        assertArrayEquals(new long[]{150, 300}, nm.getNotificationChannel(loud.getChannelId()).getVibrationPattern());

        service.shootSilentNotification("Bob", "hi", "chat2");
        Notification silent = shadowOf(nm).getNotification("chat2", 0);
        assertEquals(PMService.mNotificationChannelSilent, silent.getChannelId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.silence),
                nm.getNotificationChannel(silent.getChannelId()).getSound());

        // Each tap opens its own chat, also after another notification was shown.
        for (Notification shown : List.of(loud, silent)) {
            shown.contentIntent.send();
            // getNextStartedActivity removes the oldest recorded start, so each pass of the loop
            // reads the start caused by its own send.
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(PMActivity.class.getName() + " " + (shown == loud ? "chat1" : "chat2"),
                    tap.getComponent().getClassName() + " " + tap.getStringExtra("path"));
        }

        // Cancels the notification posted under tag chat1 with id 0.
        service.hideNotification("chat1");
        assertNull(shadowOf(nm).getNotification("chat1", 0));
    }

    /**
     * Lists each action as "title>intent action", for example "Accept>acceptCall", by reading the
     * Intent saved inside its PendingIntent.
     */
    private static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : n.actions) {
            titles.add(action.title + ">" + shadowOf(action.actionIntent).getSavedIntent().getAction());
        }
        return titles;
    }

    @Test
    public void callNotificationTakesTheFormOfTheScreenAndAppState() {
        // Set before the notification is built, so the Reply intent carries the options as
        // {"quickReplyOptions":["Later"]}.
        service.onQuickReplyOptionsTranslated(new ArrayList<>(List.of("Later")));
        // The screen is unlocked and both flags are false: all three actions are offered and a tap
        // opens PMActivity with the showCall action.
        int id = service.showCallNotification("Alice", "hashA", "sess1", false, false);
        Notification open = shadowOf(nm).getNotification("sess1", id);
        assertEquals(List.of("Decline>declineCall", "Reply>declineCallQuickReply", "Accept>acceptCall"), actions(open));
        Intent call = shadowOf(open.contentIntent).getSavedIntent();
        assertEquals(PMActivity.class.getName() + " showCall", call.getComponent().getClassName() + " " + call.getAction());
        NativeSide.bindPMService();
        // Launching PMActivity with the Accept intent makes it start the service; Robolectric only
        // records that start, so the test passes the last started Intent to onStartCommand itself.
        Robolectric.buildActivity(PMActivity.class, shadowOf(open.actions[2].actionIntent).getSavedIntent()).setup();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        assertTrue(NativeSide.calls.contains("acceptCall sess1"));
        Intent quickReply = shadowOf(open.actions[1].actionIntent).getSavedIntent();
        assertEquals(id, quickReply.getIntExtra("notificationId", -1));
        assertEquals("{\"quickReplyOptions\":[\"Later\"]}", quickReply.getStringExtra("translations"));

        // With both flags true, the content and Accept intents target CallActivity instead of
        // PMActivity.
        int appLockedId = service.showCallNotification("Alice", "hashA", "sess2", true, true);
        Notification appLocked = shadowOf(nm).getNotification("sess2", appLockedId);
        assertEquals(CallActivity.class.getName(), shadowOf(appLocked.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(CallActivity.class.getName(), shadowOf(appLocked.actions[2].actionIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // With the keyguard locked, Reply is left out and a full-screen intent opens CallActivity
        // with the caller's name.
        int lockedId = service.showCallNotification("Alice", "hashA", "sess3", false, false);
        Notification locked = shadowOf(nm).getNotification("sess3", lockedId);
        assertEquals(List.of("Decline>declineCall", "Accept>acceptCall"), actions(locked));
        Intent fullScreen = shadowOf(locked.fullScreenIntent).getSavedIntent();
        assertEquals(CallActivity.class.getName() + " showCallActivity", fullScreen.getComponent().getClassName() + " " + fullScreen.getAction());
        assertEquals("Alice", fullScreen.getStringExtra("callerName"));

        service.closeCallNotification("sess3", lockedId);
        assertNull(shadowOf(nm).getNotification("sess3", lockedId));
        service.closeCallActivity("sess3");
        // closeCallActivity announces the end of the call as a broadcast; the last one sent
        // carries the end-call action and the session id.
        Intent end = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.chattti.ACTION_END_CALL sess3", end.getAction() + " " + end.getStringExtra("sessionId"));
    }

    @Test
    public void callActionsFromNotificationsAndCallScreens() throws Exception {
        // Registered first so the stopScreenLock messages sent for these intents have a client to
        // reach.
        List<Message> toActivity = registerClient();
        NativeSide.calls.clear();
        service.onStartCommand(new Intent("acceptCall").putExtra("sessionId", "s9"), 0, 1);
        service.onStartCommand(new Intent("toggleCallSpeaker").putExtra("sessionId", "s9").putExtra("speakerEnabled", true), 0, 1);
        // A notification under tag s9 and id 7 is posted so that declineCall can be seen
        // cancelling it by its notificationId extra.
        nm.notify("s9", 7, new Notification());
        service.onStartCommand(new Intent("declineCall").putExtra("sessionId", "s9").putExtra("notificationId", 7), 0, 1);
        assertNull(shadowOf(nm).getNotification("s9", 7));
        // Without requestOpenChat the reply reaches the native side as declineCallQuickReply with
        // its text and no chat opens; with the flag it becomes declineCallQuickReplyOpenChat and a
        // chat for callerHash is started.
        service.onStartCommand(new Intent("declineCallQuickReply").putExtra("sessionId", "s9").putExtra("replyMessage", "Busy"), 0, 1);
        service.onStartCommand(new Intent("declineCallQuickReply").putExtra("sessionId", "s9").putExtra("callerHash", "peer9")
                .putExtra("replyMessage", "Write").putExtra("requestOpenChat", true), 0, 1);
        NativeSide.idle();

        assertEquals(List.of("acceptCall s9", "setSpeakerEnabled s9 true", "declineCall s9", "declineCallQuickReply s9 Busy",
                "declineCallQuickReplyOpenChat s9"), NativeSide.calls);
        // Exactly two of the five intents make the service tell the client to stop the screen
        // lock.
        assertEquals(2, toActivity.stream().filter(m -> "stopScreenLock".equals(m.getData().getString("message"))).count());
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("openChat peer9 " + PMActivity.class.getName(), chat.getAction() + " " + chat.getStringExtra("peerHash") + " " + chat.getComponent().getClassName());
    }

    @Test
    public void foregroundNotificationShowsUploadProgress() {
        // A true third argument selects the plain foreground channel; false selects the upload
        // channel, whose notification has a progress maximum of 100.
        service.goForeground("Chat", "running", true);
        assertEquals(PMService.mForegroundNotificationChannelId, shadowOf(service).getLastForegroundNotification().getChannelId());

        service.goForeground("Upload", "a.jpg", false);
        Notification upload = shadowOf(service).getLastForegroundNotification();
        assertEquals(PMService.mForegroundUploadNotificationChannelId, upload.getChannelId());
        assertEquals(100, upload.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // The progress is reposted under the same id as the foreground notification, which is why
        // it is looked up by that id.
        service.updateForegroundNotification("Upload", "a.jpg", 42);
        assertEquals(42, shadowOf(nm).getNotification(shadowOf(service).getLastForegroundNotificationId()).extras.getInt(Notification.EXTRA_PROGRESS));

        service.goStopForeground();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void badgeCountGoesToTheHomeLauncher() {
        ComponentName home = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.Launcher");
        // A home activity and a badge receiver in one package are registered so the service finds
        // a launcher that accepts its count broadcast.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        ComponentName receiver = new ComponentName("com.anddoes.launcher", "com.anddoes.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.anddoes.launcher.COUNTER_CHANGED"));

        service.applyCount(3);
        // removeCount sends a count of 0 after applyCount's 3, and the last broadcast also names
        // PMActivity as the class the badge belongs to.
        service.removeCount();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(3, broadcasts.get(broadcasts.size() - 2).getIntExtra("count", -1));
        assertEquals(0, broadcasts.get(broadcasts.size() - 1).getIntExtra("count", -1));
        assertEquals(PMActivity.class.getName(), broadcasts.get(broadcasts.size() - 1).getStringExtra("class"));
    }
}
