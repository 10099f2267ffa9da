/*
 * Stand-in for the org.webrtc Android library: offer/answer constraints; data channels need none.
 */
package org.webrtc

class MediaConstraints
