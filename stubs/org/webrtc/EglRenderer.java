// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

import android.view.Surface;

/** Keeps the surface, layout and frame count of what it would draw; renders nothing. */
public class EglRenderer implements VideoSink {
    protected final String name;
    Surface surface = null;
    float layoutAspectRatio;
    int frames = 0;
    boolean released = false;

    public EglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, int[] configAttributes, GlRectDrawer drawer) {
    }

    public void createEglSurface(Surface surface) {
        this.surface = surface;
    }

    public void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        frames++;
    }

    public void release() {
        released = true;
    }
}
