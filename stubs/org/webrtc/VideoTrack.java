// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();

    public VideoTrack(String id) {
        super(id, "video");
    }

    /**
     * Only stores the sink and never delivers frames; null is accepted, unlike WebRTC, which
     * throws.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
