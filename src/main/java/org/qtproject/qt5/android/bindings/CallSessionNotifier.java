package org.qtproject.qt5.android.bindings;

/**
 * Native entry points through which Java reports the user's answer to an incoming call to the Qt
 * side.
 */
public class CallSessionNotifier {
    /**
     * These are implemented natively; calling one before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void acceptCall(String sessionId);
    public static native void setSpeakerEnabled(String sessionId, boolean enabled);
    public static native void declineCall(String sessionId);
    public static native void declineCallQuickReply(String sessionId, String reply);
    public static native void declineCallQuickReplyOpenChat(String sessionId);
}
