package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

/** The room's router RTP capabilities, which the mediasoup device loads. */
@Serializable
data class RouterCapabilitiesModel(
    val codecs: List<Codec>? = null,
    val headerExtensions: List<HeaderExtension>? = null,
) : BasePayloadModel()
