/*
 * Exercises Call through the native calls it records in NativeSide.calls as text, such as
 * "peerConnectionCreated 5" for the pointer 5 given to initialize. Call's work runs on its
 * executor, so drain waits on that executor before each check. The tests cover the initiator's
 * offers and ICE handling, the answerer's replies and the data channel in both directions. They
 * also cover the camera, the render surfaces, and a size change that has to wait for a frame being
 * drawn.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.qtproject.qt5.android.bindings.NativeSide.get;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The WebRTC call as the Qt side drives it: signalling, data channel and media. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    @Before
    public void setUp() {
        NativeSide.calls.clear();
    }

    /** Runs what the call's executor has queued, and what that queues. */
    private static void drain(Call call) throws Exception {
        // Each round waits for an empty task. Five rounds give work that queues further work time
        // to run before the test checks.
        for (int i = 0; i < 5; i++) {
            ((ExecutorService) get(call, "executor")).submit(() -> { }).get();
        }
    }

    /**
     * Initializes the call with the given pointer and sets up the connection with the flags shared
     * by the tests, the given role and the remote SDP. It then drains the executor.
     */
    private static Call start(long pointer, boolean initiator, String remoteSdp) throws Exception {
        Call call = new Call();
        call.initialize(pointer);
        call.initializeCallConnection(initiator, false, true, false, remoteSdp);
        drain(call);
        return call;
    }

    /**
     * Filters the recorded calls by prefix; for example, "localSdpReady 5" selects the SDPs
     * produced for pointer 5.
     */
    private static List<String> calls(String prefix) {
        return NativeSide.calls.stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Invokes every declared method with that name through reflection, so methods that are not
     * public can be driven straight from the test.
     */
    private static void jni(Call call, String name, Object... args) throws Exception {
        for (Method method : Call.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(call, args);
            }
        }
    }

    @Test
    public void initiatorOffersAndFollowsTheRemoteSide() throws Exception {
        Call call = new Call();
        call.initialize(5);
        call.addStunServer("stun:127.0.0.1:3478");
        call.addTurnServer("turn:127.0.0.1:3478", "user", "pass", "");
        call.initializeCallConnection(true, false, true, false, "");
        drain(call);
        PeerConnection pc = (PeerConnection) get(call, "_peerConnection");
        // One STUN server and one TURN server added before the connection give two ICE servers in
        // its configuration.
        assertEquals(2, ((List<?>) get(get(pc, "configuration"), "iceServers")).size());
        assertEquals("peerConnectionCreated 5", NativeSide.calls.get(0));
        // The initiator's first offer already carries the data channel's m=application section
        // labelled voicedata.
        assertTrue(NativeSide.calls.get(1).startsWith("localSdpReady 5 false v=0|s=-|a=ice-ufrag:u0|m=application|a=label:voicedata"));

        call.setRemoteDescription("v=0 answer");
        call.addIceCandidate("0", "candidate:1 1 udp 1 127.0.0.1 9 typ host", 0);
        // The remote candidate is applied right away, so the peer connection already holds one.
        assertEquals(1, ((List<?>) get(pc, "remoteCandidates")).size());
        PeerConnection.Observer observer = (PeerConnection.Observer) get(call, "_pcObserver");
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:2"));
        // Every ICE state goes through the observer in turn; the check below needs only some of
        // the resulting reports.
        for (PeerConnection.IceConnectionState state : PeerConnection.IceConnectionState.values()) {
            observer.onIceConnectionChange(state);
        }
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE);
        drain(call);
        assertTrue(NativeSide.calls.containsAll(List.of("connectionEstablished 5", "iceCandidateReady 0 candidate:2 0 5",
                "iceConnectionStateChenged 5 0", "iceConnectionStateChenged 5 3", "iceConnectionStateChenged 5 5",
                "iceConnectionStateChenged 5 4", "iceConnectionStateChenged 5 6", "localIceCandidatesGatheringFinished 5")));
        List<String> offers = calls("localSdpReady 5");
        // There are three offers by now. The third carries ice-ufrag u2, where the first carried
        // u0.
        assertEquals(3, offers.size());
        assertTrue(offers.get(2).contains("a=ice-ufrag:u2"));

        observer.onRenegotiationNeeded();
        drain(call);
        // A renegotiation request adds a fourth offer.
        assertEquals(4, calls("localSdpReady 5").size());
        ((SdpObserver) get(call, "_sdpObserver")).onSetFailure("Failed to set remote answer sdp: Failed to set remote video description send parameters for m-section with mid='video'");
        // That set-failure message must lead to exactly one recreatePeerConnection request.
        assertEquals(List.of("recreatePeerConnection 5"), calls("recreate"));

        // A second clearSession after the first must not throw.
        call.clearSession();
        call.clearSession();
        NativeSide.calls.clear();
        // After clearing, ICE changes and renegotiation requests must produce no native calls, and
        // the executor must terminate within five seconds.
        observer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        call.renegotiationNeeded();
        assertTrue(((ExecutorService) get(call, "executor")).awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(List.of(), NativeSide.calls);
    }

    @Test
    public void answererAnswersEachRemoteOffer() throws Exception {
        // The answerer starts from a remote offer and has answered it once by the time start
        // returns.
        Call call = start(6, false, "v=0 offer");
        assertTrue(NativeSide.calls.containsAll(List.of("peerConnectionCreated 6", "connectionEstablished 6")));
        assertEquals(1, calls("localSdpReady 6").size());
        // After a renegotiation request and a second remote offer, exactly one more local SDP is
        // expected.
        call.renegotiationNeeded();
        call.setRemoteDescription("v=0 offer again");
        drain(call);
        assertEquals(2, calls("localSdpReady 6").size());
    }

    @Test
    public void dataChannelCarriesRequestsBothWays() throws Exception {
        Call call = new Call();
        call.initialize(7);
        // This request comes before any connection exists. The first buffer sent later is the one
        // sent after opening, so this early request never reaches the channel.
        call.sendRequest("too early");
        call.initializeCallConnection(true, false, true, false, "");
        drain(call);
        call.setRemoteDescription("v=0 answer");
        // Setting the remote answer reports the data channel as open.
        assertTrue(NativeSide.calls.contains("dataChannelOpen 7"));

        call.sendRequest("{\"hello\":1}");
        DataChannel channel = (DataChannel) get(call, "_dataChannel");
        List<?> sent = (List<?>) get(channel, "sent");
        assertEquals("{\"hello\":1}", new String(((DataChannel.Buffer) sent.get(0)).data.array()));
        ((DataChannel.Observer) get(channel, "observer")).onMessage(new DataChannel.Buffer(ByteBuffer.wrap("{\"r\":2}".getBytes()), false));
        // A message arriving on the channel is passed up as incomingRequest with its text and the
        // call pointer.
        assertTrue(NativeSide.calls.contains("incomingRequest {\"r\":2} 7"));
    }

    @Test
    public void mediaGoesToTheRegisteredSurfaces() throws Exception {
        Call withoutCamera = new Call();
        withoutCamera.initialize(9);
        // No camera info is registered yet, and this call reports videoTrack with both flags
        // false.
        withoutCamera.initializeCallConnection(true, true, true, true, "");
        drain(withoutCamera);
        assertTrue(NativeSide.calls.containsAll(List.of("videoTrack 9 false false", "peerConnectionCreated 9")));

        // Registers camera 0 as front-facing and camera 1 as back-facing, so a switch moves the
        // capturer from id 0 to id 1.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(facing, info);
        }
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The speaker starts on and the microphone muted. After start, the call reports the
        // speaker off and the microphone is no longer muted.
        audio.setSpeakerphoneOn(true);
        audio.setMicrophoneMute(true);
        Call call = start(8, true, "");
        assertTrue(NativeSide.calls.contains("speakerEnabled 8 false"));
        assertFalse(audio.isMicrophoneMute());

        call.startAudioTrack();
        drain(call);
        // Starting the audio track sends a second offer that now has an audio section.
        assertTrue(calls("localSdpReady 8").get(1).contains("m=audio|a=msid:MiveVo ProjectMa0"));

        call.turnLocalVideo(true);
        Object capturer = get(call, "_videoCapturerAndroid");
        // Turning video on opens camera 0 at 640x480 and 24 frames per second.
        assertEquals("0 640x480@24", get(capturer, "cameraId") + " " + get(capturer, "width") + "x" + get(capturer, "height") + "@" + get(capturer, "framerate"));
        assertTrue(NativeSide.calls.contains("videoTrack 8 false true"));
        // The local sink appears only once setVideoSurface registers a surface for the local side,
        // and it renders to that surface.
        assertNull(get(call, "_localRenderSink"));
        Surface local = new Surface(new SurfaceTexture(1));
        jni(call, "setVideoSurface", "", local, 320, 240);
        assertEquals(local, get(get(get(call, "_localRenderSink"), "_surfaceRenderer"), "surface"));

        Surface remote = new Surface(new SurfaceTexture(2));
        // The remote surface is registered before the remote track arrives. onAddTrack then
        // attaches the remote sink as that track's only sink.
        jni(call, "setVideoSurface", "peer", remote, 640, 480);
        MediaStream stream = new MediaStream("remote");
        stream.addTrack(new VideoTrack("rv0"));
        ((PeerConnection.Observer) get(call, "_pcObserver")).onAddTrack(new RtpReceiver(stream.videoTracks.get(0)), new MediaStream[]{stream});
        assertTrue(NativeSide.calls.contains("videoTrack 8 true true"));
        Object remoteSink = get(call, "_remoteRenderSink");
        assertEquals(List.of(remoteSink), get(stream.videoTracks.get(0), "sinks"));
        jni(call, "onSizeChanged", "peer", 300, 200);
        // A size of 300 by 200 gives a layout aspect ratio of 300 / 200 = 1.5.
        assertEquals(1.5f, (float) get(get(remoteSink, "_surfaceRenderer"), "layoutAspectRatio"), 0.001f);
        jni(call, "removeVideoSurface", "peer");
        // Removing the surface drops its entry from renderSurfaces.
        assertFalse(((java.util.Map<?, ?>) get(call, "renderSurfaces")).containsKey("peer"));

        call.switchCamera();
        assertEquals(1, get(get(call, "_videoCapturerAndroid"), "cameraId"));
        // Turning video off releases the camera but keeps the local sink in place.
        call.turnLocalVideo(false);
        assertTrue(NativeSide.calls.contains("videoTrack 8 false false"));
        assertNull(get(get(call, "_videoCapturerAndroid"), "camera"));
        assertNotNull(get(call, "_localRenderSink"));
    }

    @Test
    public void sizeChangeWaitsForTheFrameBeingDrawn() throws Exception {
        // The renderer set below blocks in onFrame until the drawn latch opens, so a resize can be
        // started while a frame is being drawn.
        RenderSurface surface = new RenderSurface();
        surface.width = 640;
        surface.height = 480;
        SurfaceRenderSink sink = new SurfaceRenderSink(surface, EglBase.create());
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch drawn = new CountDownLatch(1);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        Field renderer = SurfaceRenderSink.class.getDeclaredField("_surfaceRenderer");
        renderer.setAccessible(true);
        renderer.set(sink, new SurfaceRenderer("slow", null) {
            @Override
            public void onFrame(VideoFrame frame) {
                drawing.countDown();
                try {
                    drawn.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                events.add("drawn");
            }

            @Override
            public void release() {
                events.add("released");
            }
        });

        // The capture thread enters onFrame and waits there. The resize starts only after drawing
        // has begun and runs for 300 ms before the frame is let go.
        Thread capture = new Thread(() -> sink.onFrame(new VideoFrame()));
        capture.start();
        drawing.await();
        Thread resize = new Thread(() -> sink.onSizeChanged(320, 240));
        resize.start();
        resize.join(300);
        drawn.countDown();
        capture.join();
        resize.join();
        // The release comes after the draw, so onSizeChanged waited for onFrame to return before
        // releasing the renderer.
        assertEquals(List.of("drawn", "released"), events);
    }
}
