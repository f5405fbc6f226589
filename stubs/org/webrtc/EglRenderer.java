// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

import android.view.Surface;

/** Keeps the surface and layout of what it would draw; renders nothing. */
public class EglRenderer implements VideoSink {
    Surface surface = null;
    float layoutAspectRatio;

    public EglRenderer(String name) {
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, GlRectDrawer drawer) {
    }

    public void createEglSurface(Surface surface) {
        this.surface = surface;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    /**
     * Frames are dropped; nothing is drawn to the surface.
     */
    @Override
    public void onFrame(VideoFrame frame) {
    }

    public void release() {
    }
}
