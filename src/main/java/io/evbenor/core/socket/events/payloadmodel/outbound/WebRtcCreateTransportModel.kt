/*
 * Every field is nullable and defaults to null. A partial answer still decodes, so callers must
 * check each part before building the transport from it.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** A WebRTC transport the server made for this peer, to send or to receive on. */
@Serializable
data class WebRtcCreateTransportModel(
    val id: String? = null,
    val iceParameters: IceParameters? = null,
    val iceCandidates: List<IceCandidate>? = null,
    val dtlsParameters: DtlsParameters? = null,
) : BasePayloadModel() {
    /**
     * ICE credentials for the transport. iceLite tells whether the server side runs ICE-lite.
     */
    @Serializable
    data class IceParameters(
        val usernameFragment: String? = null,
        val password: String? = null,
        val iceLite: Boolean? = null,
    )

    /**
     * One candidate address for reaching the server side of the transport. All of its fields are
     * optional.
     */
    @Serializable
    data class IceCandidate(
        val foundation: String? = null,
        val priority: Long? = null,
        val ip: String? = null,
        val protocol: String? = null,
        val port: Int? = null,
        val type: String? = null,
        val tcpType: String? = null,
    )
}
