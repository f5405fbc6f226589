package org.qtproject.qt5.android.bindings;

import android.view.Surface;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;

/**
 * Renderer that draws video frames on the Surface given to its constructor.
 */
class SurfaceRenderer extends EglRenderer {
    private final Surface _surface;

    public SurfaceRenderer(String name, Surface surface) {
        super(name);
        _surface = surface;
    }

    @Override
    public void init(EglBase.Context sharedContext, int[] configAttributes, GlRectDrawer drawer) {
        super.init(sharedContext, configAttributes, drawer);
        // Must follow super.init, which sets up the EGL context that the surface is created on.
        createEglSurface(_surface);
    }
}
