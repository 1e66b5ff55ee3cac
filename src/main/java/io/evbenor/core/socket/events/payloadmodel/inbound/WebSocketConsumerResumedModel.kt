/*
 * Names a consumer by its id. The id is required, so decoding fails without it.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketConsumerResumedModel(val id: String) : BasePayloadModel()
