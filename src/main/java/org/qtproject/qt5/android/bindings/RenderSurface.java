/*
 * Mutable holder that pairs a video Surface with its p2pHash and pixel size; its fields are
 * updated in place.
 */
package org.qtproject.qt5.android.bindings;

import android.view.Surface;

class RenderSurface {
    public String p2pHash;
    public Surface surface;
    public int width;
    public int height;
}
