/*
 * Static native callbacks through which Java code hands app state, lifecycle events, pushes,
 * requests, token refreshes and incoming video surfaces to native code.
 */
package org.qtproject.qt5.android.bindings;

public class PMServiceNotifier {
    public static native void applicationLoaded(boolean isLoaded);
    public static native void applicationState(boolean isActive);
    public static native void activityDestroying();
    public static native void incomingPush(String pushMessage);
    public static native void incomingRequest(String request);
    public static native void i2pDead();
    public static native void nativeRequestTranslateQuickReplyOptions();
    public static native void tokenRefreshed(String token);
    /**
     * surface is typed Object, so native code receives it as a generic object reference along with
     * its size.
     */
    public static native void incomingVideoSurface(String p2pHash, String mediaType, Object surface, int width, int height);
}
