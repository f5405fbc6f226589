// Plain stand-in for the WebRTC engine (its served AAR is native code that cannot load under
// Robolectric): only the members the project calls. No network.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Keeps what is sent; opens when its peer connection's negotiation is done. */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    final List<Buffer> sent = new ArrayList<>();
    private Observer observer = null;
    private State state = State.CONNECTING;

    DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        sent.add(buffer);
        return true;
    }

    void setState(State newState) {
        state = newState;
        if (observer != null) {
            observer.onStateChange();
        }
    }

    public void dispose() {
        state = State.CLOSED;
    }
}
