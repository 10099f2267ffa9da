// Stand-in for the org.webrtc Android library: a data channel carried by its PeerConnection's loopback socket.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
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

    private final PeerConnection owner;
    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public String label() { return label; }

    public State state() { return state; }

    /** Sends are written to the socket at once, so nothing waits in a buffer. */
    public long bufferedAmount() { return 0; }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public void unregisterObserver() { observer = null; }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return owner.write(buffer.binary ? PeerConnection.BINARY : PeerConnection.TEXT, label, bytes);
    }

    /**
     * Only this side turns CLOSED: no frame goes to the peer, whose channel stays OPEN, whereas
     * the library closes the channel on both ends.
     */
    public void close() { setState(State.CLOSED); }

    public void dispose() { observer = null; }

    void setState(State next) {
        if (state == next) return;
        state = next;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    void deliver(Buffer buffer) {
        Observer o = observer;
        if (o != null && state == State.OPEN) o.onMessage(buffer);
    }
}
