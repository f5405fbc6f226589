// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

public class EglBase {
    public static final int[] CONFIG_PLAIN = {};

    public interface Context {
    }

    private final Context context = new Context() {
    };

    /**
     * Creates no EGL display or context; the context is a bare marker object.
     */
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
