/*
 * Stand-in for the org.webrtc Android library: one ICE candidate line with its media id and index.
 */
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
