// Stand-in for the org.webrtc Android library: see PeerConnection. Data channels only, so no constraint is read.
package org.webrtc;

public class MediaConstraints {}
