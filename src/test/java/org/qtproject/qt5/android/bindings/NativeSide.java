/*
 * Gathers the Robolectric shadows for the app's native callbacks. Each shadow turns a call into a
 * space-joined string in the shared calls list, which the tests compare against. The helpers cover
 * what tests need around those calls: bindPMService lets bindService reach a created PMService,
 * get reads fields reflectively, await polls for calls made on worker threads, and idle runs the
 * main looper.
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.obtavan.chattty.ScreenshotDetector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Qt (C++) side: Robolectric shadows of the project's native methods, each call
 * recorded as "name arg1 arg2 ...", and the Android host's part of binding PMService.
 */
public class NativeSide {
    /**
     * The list is synchronized because async callbacks add to it from worker threads while tests
     * read it on the test thread.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each argument is appended via its string form. For example, record("frameAvailable", 77L,
     * true) gives "frameAvailable 77 true", and a null argument prints "null".
     */
    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args) {
            call.append(' ').append(arg);
        }
        calls.add(call.toString());
    }

    /** Robolectric does not create a bound service: the host builds it and hands on its binder. */
    static PMService bindPMService() {
        // Calling create() first means onCreate has run before the binder is handed out.
        PMService service = Robolectric.buildService(PMService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Any later bindService with this ComponentName receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PMService.class), service.onBind(new Intent()));
        return service;
    }

    /** A field of an object, private or inherited, as the Qt side reaches it through JNI. */
    public static Object get(Object object, String name) throws Exception {
        // getDeclaredField sees only the fields declared by one class, so the loop climbs
        // superclasses. When no superclass is left, the last NoSuchFieldException is rethrown.
        for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Waits for a call made on another thread. */
    static boolean await(String call) throws InterruptedException {
        // The wait is at most 300 tries of 100 ms, about 30 s. The final contains still counts a
        // call that arrives after the last sleep.
        for (int i = 0; i < 300 && !calls.contains(call); i++) {
            Thread.sleep(100);
        }
        return calls.contains(call);
    }

    static void idle() {
        // Runs every task that is due on the main looper, including Messenger deliveries and
        // posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(PMServiceNotifier.class)
    public static class ServiceNotifier {
        @Implementation protected static void applicationLoaded(boolean isLoaded) { record("applicationLoaded", isLoaded); }
        @Implementation protected static void applicationState(boolean isActive) { record("applicationState", isActive); }
        @Implementation protected static void activityDestroying() { record("activityDestroying"); }
        @Implementation protected static void incomingPush(String push) { record("incomingPush", push); }
        @Implementation protected static void incomingRequest(String request) { record("incomingRequest", request); }
        @Implementation protected static void nativeRequestTranslateQuickReplyOptions() { record("nativeRequestTranslateQuickReplyOptions"); }
        /**
         * The surface is recorded only as whether it is non-null, so expected strings do not
         * depend on the object itself.
         */
        @Implementation protected static void incomingVideoSurface(String p2pHash, String mediaType, Object surface, int width, int height) {
            record("incomingVideoSurface", p2pHash, mediaType, surface != null, width, height);
        }
    }

    @Implements(CallSessionNotifier.class)
    public static class SessionNotifier {
        @Implementation protected static void acceptCall(String sessionId) { record("acceptCall", sessionId); }
        @Implementation protected static void setSpeakerEnabled(String sessionId, boolean enabled) { record("setSpeakerEnabled", sessionId, enabled); }
        @Implementation protected static void declineCall(String sessionId) { record("declineCall", sessionId); }
        @Implementation protected static void declineCallQuickReply(String sessionId, String reply) { record("declineCallQuickReply", sessionId, reply); }
        @Implementation protected static void declineCallQuickReplyOpenChat(String sessionId) { record("declineCallQuickReplyOpenChat", sessionId); }
    }

    @Implements(PMPermissionsNotifier.class)
    public static class PermissionsNotifier {
        @Implementation protected static void permissionsGranted(String permissions) { record("permissionsGranted", permissions); }
        @Implementation protected static void permissionsDenied(String permissions) { record("permissionsDenied", permissions); }
    }

    @Implements(Call.class)
    public static class CallNatives {
        @Implementation protected static void dataChannelOpen(long h) { record("dataChannelOpen", h); }
        @Implementation protected static void incomingRequest(String request, long h) { record("incomingRequest", request, h); }
        /**
         * The handle and flag are recorded before the SDP, unlike the parameter order. CRLF
         * becomes "|" so the whole SDP stays on one comparable line.
         */
        @Implementation protected static void localSdpReady(String sdp, long h, boolean hasLocalVideo) { record("localSdpReady", h, hasLocalVideo, sdp.replace("\r\n", "|")); }
        @Implementation protected static void localIceCandidatesGatheringFinished(long h) { record("localIceCandidatesGatheringFinished", h); }
        @Implementation protected static void connectionEstablished(long h) { record("connectionEstablished", h); }
        @Implementation protected static void iceConnectionStateChenged(long h, int state) { record("iceConnectionStateChenged", h, state); }
        @Implementation protected static void iceCandidateReady(String id, String sdp, int label, long h) { record("iceCandidateReady", id, sdp, label, h); }
        @Implementation protected static void videoTrack(long h, boolean isRemote, boolean set) { record("videoTrack", h, isRemote, set); }
        @Implementation protected static void peerConnectionCreated(long h) { record("peerConnectionCreated", h); }
        @Implementation protected static void speakerEnabled(long h, boolean enabled) { record("speakerEnabled", h, enabled); }
        @Implementation protected static void recreatePeerConnection(long h) { record("recreatePeerConnection", h); }
        @Implementation protected static void unrecoverableError(long h) { record("unrecoverableError", h); }
    }

    @Implements(PMFFmpeg.class)
    public static class FFmpegNatives {
        @Implementation protected static void commandSucceeded(long pointer) { record("commandSucceeded", pointer); }
        @Implementation protected static void commandFailed(long pointer) { record("commandFailed", pointer); }
    }

    @Implements(SurfaceTextureListener.class)
    public static class TextureNatives {
        /**
         * This shadow is an instance method, unlike the static callbacks above. callback is the
         * handle the listener was created with, or 0 after cleanup.
         */
        @Implementation protected void frameAvailable(long callback, SurfaceTexture texture) { record("frameAvailable", callback, texture != null); }
    }

    @Implements(ScreenshotDetector.class)
    public static class ScreenshotNatives {
        @Implementation protected void onScreenshotDetected() { record("onScreenshotDetected"); }
        @Implementation protected void requestPermitionsForMediaStore() { record("requestPermitionsForMediaStore"); }
    }
}
