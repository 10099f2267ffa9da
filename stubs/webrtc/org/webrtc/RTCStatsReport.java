// Stand-in for the org.webrtc Android library: see PeerConnection.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> statsMap;

    public RTCStatsReport(Map<String, RTCStats> statsMap) { this.statsMap = statsMap; }

    public Map<String, RTCStats> getStatsMap() { return statsMap; }
}
