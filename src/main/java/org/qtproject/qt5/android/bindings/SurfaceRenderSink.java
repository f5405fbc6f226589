/*
 * WebRTC VideoSink that draws each incoming frame into a RenderSurface's Surface through a
 * SurfaceRenderer sharing the given EGL context. Every public method is synchronized on the sink,
 * so resizing, releasing and drawing never interleave. onSizeChanged writes the new size back into
 * the shared RenderSurface and rebuilds the renderer with the new aspect ratio.
 */
package org.qtproject.qt5.android.bindings;

import android.util.Log;

import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

class SurfaceRenderSink implements VideoSink {
    private RenderSurface _renderSurface;
    private EglBase _eglBase;
    private SurfaceRenderer _surfaceRenderer;

    /**
     * The renderer is built immediately, so renderSurface.surface and its size must already be
     * set.
     */
    public SurfaceRenderSink(RenderSurface renderSurface, EglBase eglBase) {
        _eglBase = eglBase;
        _renderSurface = renderSurface;
        _surfaceRenderer = createRenderer();
    }

    public synchronized void onSizeChanged(int width, int height) {
        Log.d("Call.SurfaceRenderSink", "onSizeChanged: " + width + "x" + height);
        // Written into the shared RenderSurface, so its holder sees the new size too.
        _renderSurface.width = width;
        _renderSurface.height = height;
        // The old renderer is released before a new one is created on the same Surface, never
        // while onFrame is drawing.
        _surfaceRenderer.release();
        _surfaceRenderer = createRenderer();
    }

    public synchronized void release() {
        _surfaceRenderer.release();
    }

    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        // Runs on whichever thread WebRTC delivers frames on; synchronization keeps it from using
        // a renderer that onSizeChanged is replacing.
        _surfaceRenderer.onFrame(videoFrame);
    }

    private SurfaceRenderer createRenderer() {
        SurfaceRenderer surfaceRenderer = new SurfaceRenderer("surfaceRenderer", _renderSurface.surface);
        surfaceRenderer.init(_eglBase.getEglBaseContext(), EglBase.CONFIG_PLAIN, new GlRectDrawer());
        // Float division: 1280x720 gives about 1.778. A height of 0 gives Infinity, or NaN when
        // width is also 0, rather than an exception.
        surfaceRenderer.setLayoutAspectRatio((float)_renderSurface.width / (float)_renderSurface.height);
        return surfaceRenderer;
    }
}
