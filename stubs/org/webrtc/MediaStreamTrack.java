// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    /**
     * Always returns true and keeps no enabled state.
     */
    public boolean setEnabled(boolean enable) {
        return true;
    }

    public void dispose() {
    }
}
