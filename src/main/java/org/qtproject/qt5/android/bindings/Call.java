/*
 * Wraps one WebRTC peer connection for a call, reporting every event back to a native object
 * through static native methods that carry a long handle. initialize must run first: it stores the
 * handle and builds the EGL context, the factory and a single-thread executor. ICE servers are
 * added next, and then initializeCallConnection builds the connection, the local tracks and a data
 * channel on that executor. Offers and answers go through SDPObserver, connection and track events
 * through PCObserver, and data-channel traffic through DcObserver. Render surfaces keyed by a hash
 * string (empty for local) are matched to video tracks, and a track with no surface yet is parked
 * until one arrives; clearSession tears everything down once.
 */
package org.qtproject.qt5.android.bindings;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public class Call {
    private PeerConnectionFactory _factory;
    // Objects for Video.
    private PeerConnection _peerConnection;
    /**
     * Stays null until createPeerConnectionInternal gets past building the configuration;
     * sendRequest checks it for that reason.
     */
    private DataChannel _dataChannel = null;
    private EglBase _rootEglBase;
    private VideoCapturer _videoCapturerAndroid = null;
    private VideoSource _videoSource;
    private VideoTrack _videoTrack;
    private MediaStream _videoStream;
    // Objects for Audio.
    private AudioSource _audioSource;
    private AudioTrack _audioTrack;
    private MediaStream _audioStream;

    /**
     * createPeerConnectionInternal extends this with role flags and a hash, so log lines from
     * different connections can be told apart.
     */
    private String TAG = "Call.Java";

    private PCObserver _pcObserver = new PCObserver(this);
    private SurfaceTextureHelper _surfaceTextureHelper;
    /**
     * Decides whether a remote SDP is read as an answer (initiator) or an offer (answerer), and
     * whether this side may offer, renegotiate or restart ICE.
     */
    private boolean _isInitiator;
    /**
     * Single-thread executor created in initialize, so connection setup and the posted SDP steps
     * run one at a time in the order they were queued.
     */
    private ExecutorService executor = null;
    /**
     * Opaque handle passed to every native callback; it is zero until initialize stores it.
     */
    private long _cppClassPointer = 0;
    private MediaConstraints _connectionConstraints;
    private MediaConstraints _sdpMediaConstraints;
    private SDPObserver _sdpObserver;
    /**
     * Set when an offer arrives while a remote description already exists, so onSetSuccess answers
     * the new offer even though a local description is present.
     */
    private boolean _isRenegotiating = false;
    /**
     * Set once by clearSession; after that, ICE reports, reconnection offers and renegotiation
     * offers are skipped.
     */
    private boolean _isDestroying = false;
    private boolean _isFrontFacingCamera = true;
    /**
     * Sent to native code with each local SDP in localSdpReady.
     */
    private boolean _hasLocalVideo = false;
    /**
     * Filled by addStunServer and addTurnServer and handed to the connection configuration, so
     * servers must be added before initializeCallConnection.
     */
    private LinkedList<PeerConnection.IceServer> _iceServers = new LinkedList<PeerConnection.IceServer>();
    private SurfaceRenderSink _remoteRenderSink = null;
    private SurfaceRenderSink _localRenderSink = null;
    /**
     * Remote video track that arrived before any remote surface; setVideoSurface attaches it later
     * and clears this.
     */
    private VideoTrack _trackWaitingForSink = null;
    /**
     * Local video track waiting for a surface registered under the empty key.
     */
    private VideoTrack _localTrackWaitingForSink = null;
    private MediaStream _remoteMediaStream = null;
    /**
     * The empty key holds the local preview surface; any non-empty key is treated as a remote
     * surface.
     */
    private HashMap<String, RenderSurface> renderSurfaces = new HashMap<String, RenderSurface>();
    private boolean _isConference;
    private boolean _isPublisher;

    /**
     * Uses the Camera1 enumerator with texture capture turned off.
     */
    private VideoCapturer createVideoCapturer(boolean isFrontFacing) {
        return createCameraCapturer(new Camera1Enumerator(false), isFrontFacing);
    }

    /**
     * Works in two passes over the device list. The first takes the first camera whose facing
     * matches the request and whose capturer could be created. The second falls back to the first
     * back-facing camera. Example: asking for a front camera on a device with only a back camera
     * finds nothing in pass one and returns the back camera from pass two. Asking for a back
     * camera on a device with only a front camera returns null.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, boolean isFrontFacing) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find a camera with the requested facing
        for (String deviceName : deviceNames) {
            if ((enumerator.isFrontFacing(deviceName) && isFrontFacing) ||
                (!enumerator.isFrontFacing(deviceName) && !isFrontFacing)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Requested camera not found, fall back to any back facing camera
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Null means no usable camera; turnLocalVideo and switchCamera both check for it.
        return null;
    }

    /**
     * Runs on the executor. It sets audio routing, builds the local tracks and streams, creates
     * the connection and data channel, and starts the offer when this side initiates. Native code
     * learns of the outcome through peerConnectionCreated on success or through unrecoverableError
     * on failure.
     */
    private void createPeerConnectionInternal(boolean isInitiator, boolean isConference, boolean isPublisher, boolean createLocalVideo, String remoteSDPData) {
        Logging.enableLogToDebugOutput(Logging.Severity.LS_WARNING);

        // Takes the first four hex digits of the identity hash, or all of a shorter one, to tag
        // this connection in log lines.
        final String hashHex = Integer.toHexString(this.hashCode());
        final String connectionHashHex = hashHex.substring(0, Math.min(4, hashHex.length())).toUpperCase();

        // Example: a conference publisher that initiates, with hash prefix 1A2B, logs as
        // "Call.Java[P:C:I|1A2B]", and a plain answering subscriber as "Call.Java[S|1A2B]".
        TAG = String.format("%s[%s%s%s|%s]", TAG, isPublisher ? "P" : "S", isConference ? ":C" : "", isInitiator ? ":I" : "", connectionHashHex);
        Log.d(TAG, ">>> Init peer connection: " + connectionHashHex);

        // The condition equals !isConference || isInitiator, so only a conference subscriber that
        // does not initiate leaves the microphone and speaker untouched; everyone else unmutes and
        // switches to the earpiece.
        if ((isInitiator && isConference) || (!isConference)) {
            this.muteMic(false);
            this.enableSpeaker(false);
        }

        final DataChannel.Init dataChannelParameters = new DataChannel.Init();
        MediaConstraints audioConstraints = new MediaConstraints();
        _audioSource = _factory.createAudioSource(audioConstraints);
        _audioTrack = _factory.createAudioTrack("ProjectMa0", _audioSource);

        // Camera frames are delivered on this helper's thread using the shared EGL context; it
        // must exist before turnLocalVideo initializes a capturer.
        _surfaceTextureHelper = SurfaceTextureHelper.create(
            "CaptureThread", _rootEglBase.getEglBaseContext());

        // false marks the source as camera video rather than a screencast.
        _videoSource = _factory.createVideoSource(false);
        _videoTrack = _factory.createVideoTrack("ProjectMv0", _videoSource);
        _audioStream = _factory.createLocalMediaStream("MiveVo");
        _videoStream = _factory.createLocalMediaStream("ProjectMv");
        _audioStream.addTrack(_audioTrack);
        _videoStream.addTrack(_videoTrack);

        _sdpObserver = new SDPObserver();
        _isInitiator = isInitiator;
        _isConference = isConference;
        _isPublisher = isPublisher;
        _hasLocalVideo = createLocalVideo;
        // Local audio starts enabled only for a conference initiator; other roles enable it later
        // through startAudioTrack or the initiator branch below.
        _audioTrack.setEnabled(isConference && isInitiator);
        _videoTrack.setEnabled(createLocalVideo);

        try {
            // The argument is ignored, so the configuration gets exactly the servers added so far.
            PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServersFromPCConfigJSON(""));
            // The stream-based addStream and removeStream calls used throughout this class go with
            // Plan B semantics.
            configuration.sdpSemantics = PeerConnection.SdpSemantics.PLAN_B;
            // Keeps gathering candidates as networks change, which later ICE restarts rely on.
            configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            _peerConnection = _factory.createPeerConnection(configuration, _pcObserver);
            // On the answering side the remote offer is applied straight away, and its success
            // leads to createAnswer in onSetSuccess.
            if (!remoteSDPData.isEmpty()) {
                setRemoteDescription(remoteSDPData);
            }
        } catch(Exception ex) {
            Log.e(TAG, "Failed to create RTCConfiguration: " + ex.toString());
            // Notify the native side that an unrecoverable error happened.
            unrecoverableError(_cppClassPointer);
            return;
        }

        // Up to 5 retransmissions, delivered in order, with the fixed id 1000.
        dataChannelParameters.maxRetransmits = 5;
        dataChannelParameters.id = 1000;
        dataChannelParameters.ordered = true;
        _dataChannel = _peerConnection.createDataChannel("voicedata", dataChannelParameters);
        _dataChannel.registerObserver(new DcObserver());

        // Only the initiator offers. A conference initiator adds its audio, and optionally its
        // video, before the offer so they appear in the first SDP. A non-conference initiator
        // offers with receive-only sections until startAudioTrack adds audio and triggers
        // renegotiation.
        if (isInitiator) {
            if (isConference && isInitiator) {
                _peerConnection.addStream(_audioStream);
                _audioTrack.setEnabled(true);
                if (createLocalVideo) {
                    this.turnLocalVideo(true);
                }
            }
            createOffer(false);
        }

        Log.d(TAG, "<<< Init peer connection ended.");
        // Sent after the offer has been requested, not after it completes, because offer creation
        // finishes asynchronously in SDPObserver.
        peerConnectionCreated(_cppClassPointer);
    }

    private void createOffer(boolean iceRestart) {
        // The resulting offer arrives in SDPObserver.onCreateSuccess, which sets it locally and
        // passes it to native code.
        _peerConnection.createOffer(_sdpObserver, makeOfferConstraints(iceRestart));
    }

    /**
     * Both receive flags are mandatory so an offer carries audio and video sections even when no
     * local track is attached. When iceRestart is true, the offer asks for fresh ICE credentials,
     * which scheduleReconnectionAttempt uses after a dropped connection.
     */
    private MediaConstraints makeOfferConstraints(boolean iceRestart) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        // Echo Canceller.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        // Noise suppression
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        // High pass filter.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googSuspendBelowMinBitrate", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        if (iceRestart) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("iceRestart", "true"));
            Log.d(TAG, "Creating offer with ICE restart for reconnection");
        }
        return constraints;
    }

    /**
     * Renegotiation offers use the same constraints as the first offer, without ICE restart.
     */
    private MediaConstraints makeRenegotiationOfferConstraints() {
        return makeOfferConstraints(false);
    }

    /**
     * Answers use the same constraint set, with ICE restart off.
     */
    private MediaConstraints makeAnswerOfferConstraints() {
        return makeOfferConstraints(false);
    }

    /**
     * When enabling, the capturer is created once, facing front, and reused on later calls.
     * Capture runs at 640x480 and 24 fps, the video stream is added to the connection, and the
     * track goes to the local surface or is parked. When disabling, capture stops but the capturer
     * is kept, and the stream is removed. Either way native code gets videoTrack with isRemote
     * false.
     */
    public void turnLocalVideo(boolean enable) {
        Log.d(TAG, "turnLocalVideo: " + enable);

        _hasLocalVideo = enable;
        if (enable) {
            if (_videoCapturerAndroid == null) {
                _videoCapturerAndroid = createVideoCapturer(true);
                // No camera: native code is told local video is off, and nothing is added to the
                // connection.
                if (_videoCapturerAndroid == null) {
                    // No camera to capture from: local video stays off.
                    Log.e(TAG, "turnLocalVideo: no camera found");
                    _hasLocalVideo = false;
                    videoTrack(_cppClassPointer, false, false);
                    return;
                }
                _videoCapturerAndroid.initialize(_surfaceTextureHelper, PMApplication.getContext(), _videoSource.getCapturerObserver());
            }
            _videoCapturerAndroid.startCapture(640, 480, 24);
            _videoTrack.setEnabled(true);
            // Adding the stream triggers onRenegotiationNeeded, so an initiator whose first offer
            // has already been set sends a new offer with the video.
            _peerConnection.addStream(_videoStream);
            videoTrack(_cppClassPointer, false, true);

            for (Map.Entry<String, RenderSurface> entry : renderSurfaces.entrySet()) {
                // The local preview surface is the one registered under the empty key.
                if (entry.getKey().length() == 0) {
                    if (_localRenderSink != null) {
                        _localRenderSink.release();
                    }
                    _localRenderSink = new SurfaceRenderSink(entry.getValue(), _rootEglBase);
                    _videoTrack.addSink(_localRenderSink);
                    _localTrackWaitingForSink = null;
                    // Returning here skips parking the track, since it already has a sink.
                    return;
                }
            }
            // No local surface yet; setVideoSurface attaches the track once the empty key is
            // registered.
            _localTrackWaitingForSink = _videoTrack;
        } else {
            try {
                // Any exception from stopCapture is ignored, including when no capturer was ever
                // created, so the track and stream are still turned off.
                _videoCapturerAndroid.stopCapture();
            } catch (Exception e) {

            }

            _videoTrack.setEnabled(false);
            _peerConnection.removeStream(_videoStream);
            videoTrack(_cppClassPointer, false, false);
        }
    }

    /**
     * Replaces the capturer with one for the opposite facing and feeds it into the same video
     * source, so the existing local track keeps receiving frames without renegotiation.
     */
    public void switchCamera() {
        Log.d(TAG, "switchCamera");

        try {
            // The new capturer is built first; without a capturer to switch from or a camera to
            // switch to, the current camera and the facing flag stay as they are.
            VideoCapturer capturer = _videoCapturerAndroid == null ? null : createVideoCapturer(!_isFrontFacingCamera);
            if (capturer == null) {
                Log.e(TAG, "switchCamera: no camera to switch to");
                return;
            }
            // The facing flag flips only once a replacement capturer exists. Example: a
            // front-camera user on a device with no back camera gets null from
            // createCameraCapturer and stays on the front camera.
            _isFrontFacingCamera = !_isFrontFacingCamera;
            _videoCapturerAndroid.stopCapture();
            _videoCapturerAndroid.dispose();
            _videoCapturerAndroid = capturer;
            _videoCapturerAndroid.initialize(_surfaceTextureHelper, PMApplication.getContext(), _videoSource.getCapturerObserver());
            _videoCapturerAndroid.startCapture(640, 480, 24);
        } catch (Exception e) {
            // An exception partway through is only logged, so the capturer state depends on which
            // step threw.
            Log.e(TAG, "switchCamera failed", e);
        }
    }

    /**
     * Must be called before any other method: it stores the native handle and builds every object
     * the connection is later created from. The EGL base comes first because the encoder and
     * decoder factories, and later the texture helper and sinks, share its context.
     * PeerConnectionFactory.initialize must run before the factory builder. It always returns
     * true.
     */
    public boolean initialize(long cppClassPointer) {
        _cppClassPointer = cppClassPointer;
        _rootEglBase = EglBase.create();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(PMApplication.getContext()).createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Hardware encoding shares the EGL context; the last argument turns on H.264 high profile.
        final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
            _rootEglBase.getEglBaseContext(), true /* enableIntelVp8Encoder */, true);
        final DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(_rootEglBase.getEglBaseContext());

        // The audio module asks for the platform's hardware echo canceller and noise suppressor.
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(PMApplication.getContext())
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule();
        _factory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory).setAudioDeviceModule(adm).createPeerConnectionFactory();
        // Created last; initializeCallConnection posts to it, so that call needs initialize to
        // have finished.
        executor = Executors.newSingleThreadExecutor();

        return true;
    }

    /**
     * Needs the connection built by initializeCallConnection. Adding the stream on an initiator
     * with a local description triggers a renegotiation offer through onRenegotiationNeeded.
     */
    public void startAudioTrack() {
        // Local audio is added here only for non-conference calls.
        Log.d(TAG, "startAudioTrack");

        if (!_isConference) {
            _peerConnection.addStream(_audioStream);
            _audioTrack.setEnabled(true);
        }
    }

    /**
     * Sends the text as a non-binary frame, encoded with the platform default charset, which
     * DcObserver.onMessage also uses to decode. Requests made before the channel exists are logged
     * and dropped.
     */
    public void sendRequest(final String request) {
        if (_dataChannel == null) {
            Log.e(TAG, "Tried to send request " + request + " before dataChannel was created");
            return;
        }

        final ByteBuffer buffer = ByteBuffer.wrap(request.getBytes());
        final DataChannel.Buffer dbuffer = new DataChannel.Buffer(buffer, false);
        _dataChannel.send(dbuffer);
    }

    /**
     * Registers or replaces the surface for a key, then gives it to a parked track. A parked
     * remote track goes to any non-empty key, and a parked local track only to the empty key.
     * Example: if onAddTrack arrived before any remote surface, registering "abc" builds a new
     * remote sink on it and clears the parked track.
     */
    private void setVideoSurface(String p2pHash, Object surface, int width, int height) {
        renderSurfaces.put(p2pHash, new RenderSurface());
        renderSurfaces.get(p2pHash).surface = (Surface) surface;
        renderSurfaces.get(p2pHash).width = width;
        renderSurfaces.get(p2pHash).height = height;
        renderSurfaces.get(p2pHash).p2pHash = p2pHash;

        if (_trackWaitingForSink != null && p2pHash.length() != 0) {
            if (_remoteRenderSink != null) {
                _remoteRenderSink.release();
            }
            // The old remote sink is released first so only one remote sink is live at a time.
            _remoteRenderSink = new SurfaceRenderSink(renderSurfaces.get(p2pHash), _rootEglBase);
            Log.d(TAG, "Setting video sink for remote track");
            try {
                _trackWaitingForSink.addSink(_remoteRenderSink);
            } catch (Exception e) {
                Log.d(TAG, "Exception on addSink");
            }
            _trackWaitingForSink = null;
        } else if (_localTrackWaitingForSink != null && p2pHash.length() == 0) {
            if (_localRenderSink != null) {
                _localRenderSink.release();
            }
            _localRenderSink = new SurfaceRenderSink(renderSurfaces.get(p2pHash), _rootEglBase);
            Log.d(TAG, "Setting video sink for local track");
            _localTrackWaitingForSink.addSink(_localRenderSink);
            _localTrackWaitingForSink = null;
        }
    }

    /**
     * An empty hash resizes the local sink once the empty key is registered. Any other hash
     * resizes the single remote sink once that key is found, whichever remote surface the sink was
     * built on. An unknown hash does nothing.
     */
    private void onSizeChanged(String p2pHash, int width, int height) {
        Log.d(TAG, "onSizeChanged: " + p2pHash + "  " + width + "x" + height);
        for (Map.Entry<String, RenderSurface> entry : renderSurfaces.entrySet()) {
            // If the string is empty, the local video is changing.
            if (entry.getKey().isEmpty() && p2pHash.isEmpty()) {
                if (_localRenderSink != null) {
                    _localRenderSink.onSizeChanged(width, height);
                }
                break;
            }
            // If its not empty, the remote video is changing.
            if (entry.getKey().equals(p2pHash)) {
                if (_remoteRenderSink != null) {
                    _remoteRenderSink.onSizeChanged(width, height);
                }
                break;
            }
        }
    }

    /**
     * Only drops the map entry; a sink already built from this surface is not released here.
     */
    private void removeVideoSurface(String p2pHash) {
        renderSurfaces.remove(p2pHash);
    }

    /**
     * Does nothing when the AudioManager is unavailable or the microphone already has the
     * requested mute state.
     */
    private void muteMic(boolean mute) {
        Log.d(TAG, "muteMic: " + mute);
        AudioManager audioManager = ((AudioManager) PMApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
        if (audioManager == null || audioManager.isMicrophoneMute() == mute) {
            return;
        }

        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Returns early, without telling native code, when the speakerphone is already in the
     * requested state. Turning it on needs voice-call audio focus; without a grant nothing
     * changes. Turning it off restores normal mode and gives focus back. Exceptions are logged and
     * swallowed.
     */
    private void enableSpeaker(boolean enable) {
        Log.d(TAG, "enableSpeaker: " + enable);
        try {
            AudioManager audioManager = ((AudioManager) PMApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
            if (audioManager == null) {
                Log.e(TAG, "AudioManager is null");
                return;
            }

            // Check if already in desired state
            if (audioManager.isSpeakerphoneOn() == enable) {
                return;
            }

            if (enable) {
                // Switch to speaker
                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,  AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                    speakerEnabled(_cppClassPointer, true);
                    Log.d(TAG, "Speaker is ON");
                } else {
                    Log.e(TAG, "Speaker failed to get audio focus!");
                }
            } else {
                // Switch back to earpiece
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.abandonAudioFocus(null);
                speakerEnabled(_cppClassPointer, false);
                Log.d(TAG, "Speaker is OFF");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error enabling/disabling speaker", e);
        }
    }

    public void addStunServer(String server) {
        // Entries are only appended, duplicates included, and take effect only for connections
        // created afterwards.
        _iceServers.add(new PeerConnection.IceServer(server));
    }

    public void addTurnServer(String url, String userName, String password, String credentials) {
        // TODO:! process credentials.
        _iceServers.add(new PeerConnection.IceServer(url, userName, password));
    }

    // Creates the peer connection on the executor thread.
    public void initializeCallConnection(final boolean isInitiator, final boolean isConference, final boolean isPublisher, final boolean createLocalVideo, final String remoteSDPData) {
        // Returns before the connection exists; native code learns it is ready from
        // peerConnectionCreated, and methods touching the connection should wait for that.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionInternal(isInitiator, isConference, isPublisher, createLocalVideo, remoteSDPData);
            }
        });
    }

    public void addIceCandidate(String sdpMid, String sdp, int sdpMLineIndex) {
        Log.d(TAG, "Adding remote candidate: " + sdp);
        // The IceCandidate constructor takes the line index before the SDP text, so the argument
        // order here differs from this method's.
        _peerConnection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, sdp));
    }

    /**
     * An initiator can only receive answers and an answerer only offers. An offer arriving after a
     * remote description is already set is treated as renegotiation, so onSetSuccess answers it.
     * The outcome arrives through SDPObserver.
     */
    public void setRemoteDescription(String sdp) {
        Log.d(TAG, "setRemoteDescription");
        SessionDescription sessionDescription;
        if (_isInitiator) {
            sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        } else {
            sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
            _isRenegotiating = _peerConnection.getRemoteDescription() != null;
        }
        _peerConnection.setRemoteDescription(_sdpObserver, sessionDescription);
    }

    /**
     * Needs initialize to have run, since the factory, EGL base and executor are used without null
     * checks. Capture stops before the sinks are released, and audio is removed from the
     * connection before its track and source are disposed. The connection is disposed before the
     * factory, and the EGL base is released after every user of its context.
     */
    public void clearSession() {
        // The guard makes clearSession idempotent. The flag also stops later ICE-state callbacks,
        // reconnection attempts and renegotiation offers.
        if (!_isDestroying) {
            Log.d(TAG, "clearSession...");
            _isDestroying = true;
            if (_videoCapturerAndroid != null) {
                try {
                    _videoCapturerAndroid.stopCapture();
                } catch (Exception e) {

                }
                _videoCapturerAndroid.dispose();
            }

            if (_localRenderSink != null) {
                _localRenderSink.release();
            }

            if (_remoteRenderSink != null) {
                _remoteRenderSink.release();
            }

            if (_audioStream != null) {
                if (_peerConnection != null) {
                    _peerConnection.removeStream(_audioStream);
                }

                _audioStream.removeTrack(_audioTrack);

                if (_audioTrack != null) {
                    _audioTrack.dispose();
                }

                if (_audioSource != null) {
                    _audioSource.dispose();
                }

                _audioStream.dispose();
            }

            if (_peerConnection != null) {
                _peerConnection.dispose();
            }

            if (_dataChannel != null) {
                _dataChannel.dispose();
            }

            if (_videoStream != null) {
                _videoStream.removeTrack(_videoTrack);
                _videoTrack.dispose();
                _videoSource.dispose();
                _videoStream.dispose();
            }

            if (_surfaceTextureHelper != null) {
                _surfaceTextureHelper.dispose();
            }

            _factory.dispose();
            _rootEglBase.release();
            // Already-queued tasks still run; no new tasks are accepted after this.
            executor.shutdown();
        }
    }

    /**
     * Same rule as onRenegotiationNeeded: only the initiator offers, and only after its first
     * local description is set, so the initial offer still comes from
     * createPeerConnectionInternal.
     */
    public void renegotiationNeeded() {
        if (_isInitiator && !_isDestroying && _peerConnection.getLocalDescription() != null) {
            Log.d(TAG, "Renegotiation needed");
            _peerConnection.createOffer(_sdpObserver, makeRenegotiationOfferConstraints());
        }
    }

    // The configuration string is ignored; servers come from addStunServer/addTurnServer.
    private LinkedList<PeerConnection.IceServer> iceServersFromPCConfigJSON(String pcConfig) throws JSONException {
        // Returns the shared list itself, so later additions are seen by anyone holding it.
        return _iceServers;
    }

    /**
     * A single instance serves both create and set calls, so onSetSuccess fires after local and
     * remote descriptions alike.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription createdDescription) {
            final String sdp = createdDescription.description;
            final SessionDescription localDescription = new SessionDescription(createdDescription.type, sdp);
            // The local description is set on the executor, and the SDP is passed to native code
            // right after the set call, without waiting for it to succeed.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Set local SDP from " + localDescription.type);
                    _peerConnection.setLocalDescription(_sdpObserver, localDescription);
                    localSdpReady(sdp, _cppClassPointer, _hasLocalVideo);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "SDP set success");
            if (_remoteMediaStream != null) {
                if (_remoteMediaStream.videoTracks.size() == 0) {
                    // The remote stream has no video tracks left; report remote video as gone.
                    videoTrack(_cppClassPointer, true, false);
                }
            }

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The bitwise | binds tighter than &&, so only an answerer answers, and only
                    // when it has no local description yet or a renegotiation offer is pending.
                    // Example: on the first offer the local description is null, so it answers;
                    // when that answer is set locally, nothing more happens; a later offer sets
                    // the flag, which is cleared here as the new answer is created.
                    if (!_isInitiator && _peerConnection.getLocalDescription() == null | _isRenegotiating) {
                        Log.d(TAG, "Remote SDP set succesfully");
                        _isRenegotiating = false;
                        _peerConnection.createAnswer(_sdpObserver, makeAnswerOfferConstraints());
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "createSDP error: " + error);
        }


        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "setSDP error: " + error);

            // Only this exact failure text asks native code to recreate the connection; other set
            // failures are just logged.
            if (error.contains("Failed to set remote answer sdp: Failed to set remote video description send parameters for m-section with mid='video'")) {
                recreatePeerConnection(_cppClassPointer);
            }
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        private Call _call;
        public PCObserver(Call call) {
            _call = call;
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            Log.d(TAG, "OnAddStream");
            // Kept so onSetSuccess can notice when renegotiation has left the remote stream with
            // no video tracks.
            _remoteMediaStream = stream;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
            // STABLE is reached after each completed offer/answer exchange, so native code may be
            // told more than once per call.
            if (PeerConnection.SignalingState.STABLE == newState) {
                Log.d(TAG, "Notifying stable");
                connectionEstablished(_cppClassPointer);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "IceConnectionState: " + newState);
            // Native code receives 0 to 6 for NEW through CLOSED in enum order, and -1 for any
            // other state. DISCONNECTED and FAILED also try a reconnection before the state is
            // reported.
            final int state;
            switch (newState) {
                case NEW:
                    state = 0;
                    break;
                case CHECKING:
                    state = 1;
                    break;
                case CONNECTED:
                    state = 2;
                    break;
                case COMPLETED:
                    state = 3;
                    break;
                case DISCONNECTED:
                    scheduleReconnectionAttempt();
                    state = 4;
                    break;
                case FAILED:
                    scheduleReconnectionAttempt();
                    state = 5;
                    break;
                case CLOSED:
                    state = 6;
                    break;
                default:
                    state = -1;
                    break;
            }

            // After clearSession starts, ICE states are no longer reported.
            if (!_isDestroying) {
                iceConnectionStateChenged(_cppClassPointer, state);
            }
        }

        /**
         * Only the initiator restarts ICE, by sending a new offer with fresh credentials, and not
         * once the connection has been cleared or is CONNECTED or CLOSED again when checked.
         */
        private void scheduleReconnectionAttempt() {
            if (!_isDestroying && _isInitiator) {
                Log.d(TAG, "Attempt reconnection...");
                if (_peerConnection != null && _peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CONNECTED && _peerConnection.iceConnectionState() != PeerConnection.IceConnectionState.CLOSED) {
                    createOffer(true);
                } else {
                    Log.w(TAG, "State for reconnection is wrong: " + _peerConnection.iceConnectionState());
                }
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
            // Native code hears once gathering reports COMPLETE; single candidates arrive through
            // onIceCandidate.
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                localIceCandidatesGatheringFinished(_cppClassPointer);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            Log.d(TAG, "Local ICE candidate: " + candidate.sdp);
            // Each local candidate is forwarded as it is found: its mid, SDP line and line index.
            iceCandidateReady(candidate.sdpMid, candidate.sdp, candidate.sdpMLineIndex, _cppClassPointer);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            Log.d(TAG, "Removed stream");
            // Any removed remote stream is reported as remote video off.
            videoTrack(_cppClassPointer, true, false);
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            Log.d(TAG, "onDataChannel");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
            // An answerer never offers, and the initiator waits until its first local description
            // is set, so streams added during setup do not start a second offer.
            if (_isInitiator && !_isDestroying && _peerConnection.getLocalDescription() != null) {
                Log.d(TAG, "Renegotiation needed");
                _peerConnection.createOffer(_sdpObserver, makeRenegotiationOfferConstraints());
            }
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
            // Runs for every added track, audio ones included, and reads only the first stream and
            // its first video track. Each call that sees video reports remote video on and
            // rebuilds the remote sink on the first non-empty surface, releasing the previous one.
            // With no remote surface yet, the track is parked for setVideoSurface.
            MediaStreamTrack mediaTrack = receiver.track();
            Log.d(TAG, "onAddTrack: " + mediaTrack.kind());

            if (mediaTrack instanceof AudioTrack) {
                AudioTrack remoteAudioTrack = (AudioTrack) mediaTrack;
                remoteAudioTrack.setEnabled(true);
            }

            if (mediaStreams[0].videoTracks.size() > 0) {
                videoTrack(_cppClassPointer, true, true);
                for (Map.Entry<String, RenderSurface> entry : renderSurfaces.entrySet()) {
                    // Remote track have non-empty name.
                    if (entry.getKey().length() > 0) {
                        if (_remoteRenderSink != null) {
                            _remoteRenderSink.release();
                        }
                        _remoteRenderSink = new SurfaceRenderSink(entry.getValue(), _rootEglBase);
                        Log.d(TAG, "Setting video sink for remote track");
                        mediaStreams[0].videoTracks.get(0).addSink(_remoteRenderSink);
                        _trackWaitingForSink = null;
                        return;
                    }
                }
                _trackWaitingForSink = mediaStreams[0].videoTracks.get(0);
            }
        }
    }

    private class DcObserver implements DataChannel.Observer {
        @Override
        public void onStateChange() {
            Log.d(TAG, "DataChannel: onStateChange: " + _dataChannel.state());
            // Native code is only told once the channel reaches OPEN; other states are just
            // logged.
            if (_dataChannel.state() == DataChannel.State.OPEN) {
                dataChannelOpen(_cppClassPointer);
            }
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onMessage(final DataChannel.Buffer buffer) {
            ByteBuffer data = buffer.data;
            // Copies only the bytes still remaining in the buffer and decodes them with the
            // default charset, matching sendRequest.
            final byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            String request = new String(bytes);

            incomingRequest(request, _cppClassPointer);
        }
    }

    // JNI:
    private static native void dataChannelOpen(long nativeHandle);
    private static native void incomingRequest(String request, long nativeHandle);
    private static native void localSdpReady(String sdp, long nativeHandle, boolean hasLocalVideo);
    private static native void localIceCandidatesGatheringFinished(long nativeHandle);
    private static native void connectionEstablished(long nativeHandle);
    /**
     * newState carries the 0 to 6 or -1 codes mapped in onIceConnectionChange.
     */
    private static native void iceConnectionStateChenged(long nativeHandle, int newState);
    /**
     * label receives the candidate's media line index.
     */
    private static native void iceCandidateReady(String id, String sdp, int label, long nativeHandle);
    /**
     * isRemote false refers to the local camera track and true to the received video; set reports
     * whether that video is now on.
     */
    private static native void videoTrack(long nativeHandle, boolean isRemote, boolean set);
    private static native void peerConnectionCreated(long nativeHandle);
    private static native void speakerEnabled(long nativeHandle, boolean enabled);
    private static native void recreatePeerConnection(long nativeHandle);
    private static native void unrecoverableError(long nativeHandle);
}
