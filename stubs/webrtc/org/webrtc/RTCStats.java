// Stand-in for the org.webrtc Android library: see PeerConnection.
package org.webrtc;

import java.util.Map;

/**
 * No timestamp is kept, unlike the library's getTimestampUs.
 */
public class RTCStats {
    private final String id;
    private final String type;
    private final Map<String, Object> members;

    public RTCStats(String id, String type, Map<String, Object> members) {
        this.id = id;
        this.type = type;
        this.members = members;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
