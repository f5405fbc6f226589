/*
 * Forwards each SurfaceTexture frame-available event to the native method frameAvailable, together
 * with the native callback handle given at construction. cleanup sets that handle to 0, so events
 * after it pass 0.
 */
package org.qtproject.qt5.android.bindings;

import android.graphics.SurfaceTexture;

public class SurfaceTextureListener implements SurfaceTexture.OnFrameAvailableListener
{
    private long m_callback;

    public SurfaceTextureListener(final long callback)
    {
        m_callback = callback;
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture surfaceTexture)
    {
        // Runs on whatever thread the SurfaceTexture delivers its callback on, passing the current
        // m_callback value.
        frameAvailable(m_callback, surfaceTexture);
    }

    public void cleanup()
    {
        m_callback = 0;
    }

    public native void frameAvailable(long callback, SurfaceTexture surfaceTexture);

}
