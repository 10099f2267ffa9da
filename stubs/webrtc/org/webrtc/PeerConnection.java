/*
 * Stand-in for the org.webrtc Android library, whose native code does not load on a JVM. A peer
 * connection here is one TCP socket on this machine: each side's session description names the
 * loopback port it listens on, the offering side connects once it has the answer, and data channels
 * travel over that socket as frames (kind, label, length, bytes). No media, no NAT traversal.
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public static class IceServer {
        public final String url;

        IceServer(String url) { this.url = url; }

        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            private final String url;

            Builder(String url) { this.url = url; }

            /**
             * The credentials are dropped, and no ICE server is ever contacted here, while the
             * library passes them on for relay servers.
             */
            public Builder setUsername(String username) { return this; }
            public Builder setPassword(String password) { return this; }
            public IceServer createIceServer() { return new IceServer(url); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        default void onConnectionChange(PeerConnectionState state) {}
    }

    static final byte OPEN = 0, TEXT = 1, BINARY = 2;
    private static final Pattern ENDPOINT = Pattern.compile("a=x-loopback:(\\d+)");

    private final Observer observer;
    /** Every callback runs here, one at a time and in order, like the library's signaling thread. */
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private ServerSocket server;
    private volatile Socket socket;
    private DataOutputStream out;
    private volatile SessionDescription local, remote;
    private volatile boolean closed;
    private long bytesSent, bytesReceived;

    PeerConnection(Observer observer) { this.observer = observer; }

    /**
     * The init settings are ignored, since frames on one TCP socket always arrive ordered and
     * reliable, and a second channel with the same label replaces the first in the map, whereas
     * the library keeps both.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel dc = new DataChannel(this, label);
        channels.put(label, dc);
        if (socket != null) events.execute(() -> openLocal(dc));
        return dc;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        try {
            int port = listen();
            String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\na=x-loopback:" + port + "\r\n";
            events.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(type, sdp)));
        } catch (IOException e) {
            events.execute(() -> sdpObserver.onCreateFailure(String.valueOf(e.getMessage())));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // No signaling-state check is made, so setting an answer with no remote offer succeeds
        // here, while the library rejects a description set in the wrong state.
        local = sdp;
        events.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 1 127.0.0.1 " + server.getLocalPort() + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        Matcher m = ENDPOINT.matcher(sdp.description);
        // A description without the x-loopback line is refused, so a real SDP from the library or
        // a browser fails here.
        if (!m.find()) {
            events.execute(() -> sdpObserver.onSetFailure("no endpoint in the session description"));
            return;
        }
        remote = sdp;
        events.execute(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        });
        connectIfReady();
    }

    /** The endpoint travels in the session description, so a candidate adds nothing. */
    public boolean addIceCandidate(IceCandidate candidate) { return remote != null; }

    public SessionDescription getRemoteDescription() { return remote; }

    public SessionDescription getLocalDescription() { return local; }

    private synchronized int listen() throws IOException {
        if (server == null) {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                try { attach(server.accept()); } catch (IOException ignored) { }
            }, "webrtc-stand-in-accept");
            t.setDaemon(true);
            t.start();
        }
        return server.getLocalPort();
    }

    /** The offering side dials the answer's port once both descriptions are set. */
    private void connectIfReady() {
        SessionDescription l = local, r = remote;
        if (l == null || r == null || l.type != SessionDescription.Type.OFFER || socket != null) return;
        Matcher m = ENDPOINT.matcher(r.description);
        if (!m.find()) return;
        int port = Integer.parseInt(m.group(1));
        events.execute(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        Thread t = new Thread(() -> {
            try { attach(new Socket(InetAddress.getLoopbackAddress(), port)); } catch (IOException e) { fail(); }
        }, "webrtc-stand-in-connect");
        t.setDaemon(true);
        t.start();
    }

    private void attach(Socket s) throws IOException {
        synchronized (this) {
            if (closed || socket != null) { s.close(); return; }
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }
        events.execute(() -> {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
            for (DataChannel dc : channels.values()) openLocal(dc);
        });
        Thread reader = new Thread(() -> read(s), "webrtc-stand-in-read");
        reader.setDaemon(true);
        reader.start();
    }

    private void openLocal(DataChannel dc) {
        if (write(OPEN, dc.label(), new byte[0])) dc.setState(DataChannel.State.OPEN);
    }

    private void read(Socket s) {
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                byte kind = in.readByte();
                String label = in.readUTF();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                synchronized (this) { bytesReceived += bytes.length; }
                events.execute(() -> {
                    if (kind == OPEN) {
                        DataChannel dc = channels.computeIfAbsent(label, l -> new DataChannel(this, l));
                        observer.onDataChannel(dc);
                        dc.setState(DataChannel.State.OPEN);
                    } else {
                        DataChannel dc = channels.get(label);
                        if (dc != null) dc.deliver(new DataChannel.Buffer(ByteBuffer.wrap(bytes), kind == BINARY));
                    }
                });
            }
        } catch (IOException e) {
            if (!closed) fail();
        }
    }

    private void fail() {
        events.execute(() -> {
            observer.onIceConnectionChange(IceConnectionState.FAILED);
            observer.onConnectionChange(PeerConnectionState.FAILED);
            for (DataChannel dc : channels.values()) dc.setState(DataChannel.State.CLOSED);
        });
    }

    synchronized boolean write(byte kind, String label, byte[] bytes) {
        if (out == null || closed) return false;
        try {
            out.writeByte(kind);
            out.writeUTF(label);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
            bytesSent += bytes.length;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Reports one host-to-host candidate pair with the bytes this connection has really moved. */
    public void getStats(Consumer<RTCStatsReport> callback) {
        // Only these four entries are built, with fixed ids and no timestamps or round-trip times;
        // the library's report holds many more, such as data-channel and peer-connection stats.
        Map<String, Object> pair = new HashMap<>();
        synchronized (this) {
            pair.put("state", socket != null ? "succeeded" : "in-progress");
            pair.put("nominated", socket != null);
            pair.put("bytesSent", bytesSent);
            pair.put("bytesReceived", bytesReceived);
        }
        pair.put("localCandidateId", "L");
        pair.put("remoteCandidateId", "R");
        Map<String, Object> transport = new HashMap<>();
        transport.put("selectedCandidatePairId", "P");
        Map<String, Object> host = new HashMap<>();
        host.put("candidateType", "host");
        Map<String, RTCStats> stats = new HashMap<>();
        stats.put("T", new RTCStats("T", "transport", transport));
        stats.put("P", new RTCStats("P", "candidate-pair", pair));
        stats.put("L", new RTCStats("L", "local-candidate", host));
        stats.put("R", new RTCStats("R", "remote-candidate", host));
        RTCStatsReport report = new RTCStatsReport(stats);
        events.execute(() -> callback.accept(report));
    }

    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            try { if (socket != null) socket.close(); if (server != null) server.close(); } catch (IOException ignored) { }
        }
        events.execute(() -> {
            for (DataChannel dc : channels.values()) dc.setState(DataChannel.State.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        events.shutdown();
    }
}
