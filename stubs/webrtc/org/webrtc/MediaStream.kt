/*
 * Stand-in for the org.webrtc Android library: a media stream; data-channel-only peers never get one.
 */
package org.webrtc

class MediaStream
