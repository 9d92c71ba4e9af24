// Stand-in for WebRTC (org.webrtc, native code that cannot run on the JVM): the factory and the
// small value types the app calls. See PeerConnection.kt for how a connection is made here.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /** Nothing native to load. */
        @JvmStatic
        fun initialize(options: InitializationOptions) = Unit

        @JvmStatic
        fun builder() = Builder()
    }
}

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String)

    fun onSetFailure(error: String)
}

/** Constraints are not used: the stand-in offers only a data channel. */
class MediaConstraints

/** The stand-in gathers every candidate into the description, so none is trickled. */
class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class IceCandidateErrorEvent(val address: String, val port: Int, val url: String, val errorCode: Int, val errorText: String)

/** The stand-in carries no media. */
class MediaStream

class RtpReceiver

class RTCStats(val timestampUs: Long, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Long, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
