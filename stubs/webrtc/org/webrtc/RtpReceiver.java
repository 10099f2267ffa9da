// Stand-in for the org.webrtc Android library: see PeerConnection. No media is carried.
package org.webrtc;

public class RtpReceiver {}
