package io.evbenor.media.hive

import io.evbenor.media.utils.LocalRtpParameters
import io.evbenor.webrtc.PeerConnectionState
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.Serializable

enum class HiveTrackType { Audio, Video }

/** A producer's or consumer's event: "close" (for a producer, data holds the renegotiation) or "trackended". */
data class HiveEmitData(val eventName: String, val data: Any? = null)

/** What a Hive transport raises for the SDK. */
sealed class HiveTransportEmitData {
    /** The transport's first offer and answer are applied. */
    data object Connect : HiveTransportEmitData()

    /** A local description the SFU must get: an offer for it to answer, or an answer to its offer. */
    data class Negotiate(val description: SessionDescription) : HiveTransportEmitData()

    /** A new producer; the SDK completes producerId with the id the SFU gave it. */
    class Produce(
        val kind: HiveTrackType,
        val rtpParameters: LocalRtpParameters,
        val appData: Map<String, Any?>,
        val producerId: CompletableDeferred<String>,
    ) : HiveTransportEmitData()

    data class ConnectionStateChange(val state: PeerConnectionState) : HiveTransportEmitData()

    suspend fun whenHas(
        onConnect: suspend () -> Unit = {},
        onNegotiate: suspend (SessionDescription) -> Unit = {},
        onProduce: suspend (Produce) -> Unit = {},
        onConnectionStateChange: suspend (PeerConnectionState) -> Unit = {},
    ) {
        when (this) {
            Connect -> onConnect()
            is Negotiate -> onNegotiate(description)
            is Produce -> onProduce(this)
            is ConnectionStateChange -> onConnectionStateChange(state)
        }
    }
}

/** A data-channel message. */
@Serializable
data class DCMessage(val type: String, val payload: String)

/** One part of a data-channel message too long to send whole; parts share messageId. */
@Serializable
data class DCMessageChunked(val messageId: String, val parts: Int, val index: Int, val chunk: String)
