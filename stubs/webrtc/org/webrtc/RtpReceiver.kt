/*
 * Stand-in for the org.webrtc Android library: an RTP track receiver; data-channel-only peers never
 * get one.
 */
package org.webrtc

class RtpReceiver
