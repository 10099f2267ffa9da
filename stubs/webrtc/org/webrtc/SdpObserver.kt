/*
 * Stand-in for the org.webrtc Android library: results of createOffer/createAnswer and of
 * setLocalDescription/setRemoteDescription, delivered on the factory's signaling thread.
 */
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}
