/*
 * Stand-in for the org.webrtc Android library: one stats entry (transport, candidate-pair,
 * local-candidate, remote-candidate, data-channel) with its members by name.
 */
package org.webrtc

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)
