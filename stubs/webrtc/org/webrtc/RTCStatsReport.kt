/*
 * Stand-in for the org.webrtc Android library: the stats entries of one PeerConnection by id.
 */
package org.webrtc

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)
