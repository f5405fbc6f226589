// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Negotiation without a network: offers and answers describe the streams and data channels added;
 * set descriptions are kept and move the signaling state; ICE events come from whoever drives the
 * observer.
 */
public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        final List<String> urls = new ArrayList<>();
        final String username;
        final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            urls.add(uri);
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    final RTCConfiguration configuration;
    final Observer observer;
    final List<MediaStream> localStreams = new ArrayList<>();
    final List<DataChannel> dataChannels = new ArrayList<>();
    final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription = null;
    private SessionDescription remoteDescription = null;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private int iceGeneration = 0;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    /**
     * The Init argument is ignored, so its ordering, retransmit and id settings take no effect
     * here, unlike in the library.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        return channel;
    }

    public boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        negotiationChanged();
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            negotiationChanged();
        }
    }

    /**
     * Fires only once a local description exists, while the library also asks for renegotiation
     * before the first offer.
     */
    private void negotiationChanged() {
        if (localDescription != null) {
            observer.onRenegotiationNeeded();
        }
    }

    /**
     * The success callback runs at once on the calling thread, unlike the library, which reports
     * asynchronously; an ICE restart here only raises the ufrag counter.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (constraints.mandatory.toString().contains("iceRestart: true")) {
            iceGeneration++;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called when not in have-remote-offer state");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\ns=-\r\na=ice-ufrag:u" + iceGeneration + "\r\n");
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.audioTracks) {
                sdp.append("m=audio\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
            for (MediaStreamTrack track : stream.videoTracks) {
                sdp.append("m=video\r\na=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        for (DataChannel channel : dataChannels) {
            sdp.append("m=application\r\na=label:").append(channel.label).append("\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    /** An answer is taken only for an offer of the other side. */
    private void setDescription(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState answerable = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        // A provisional answer is treated as a final one and returns to STABLE, and an offer is
        // accepted in any state, where the library uses the PRANSWER states or rejects the offer.
        if (!offer && signalingState != answerable) {
            sdpObserver.onSetFailure("Failed to set " + (local ? "local" : "remote") + " answer sdp: Called in wrong state: " + signalingState);
            return;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        setSignalingState(offer ? offered : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
    }

    private void setSignalingState(SignalingState newState) {
        signalingState = newState;
        observer.onSignalingChange(newState);
        // Channels open on reaching STABLE without any transport, whereas the library opens them
        // only once their connection is established.
        if (newState == SignalingState.STABLE) {
            for (DataChannel channel : dataChannels) {
                if (channel.state() == DataChannel.State.CONNECTING) {
                    channel.setState(DataChannel.State.OPEN);
                }
            }
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        return remoteCandidates.add(candidate);
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public void dispose() {
        iceConnectionState = IceConnectionState.CLOSED;
        signalingState = SignalingState.CLOSED;
        for (DataChannel channel : dataChannels) {
            channel.dispose();
        }
    }
}
