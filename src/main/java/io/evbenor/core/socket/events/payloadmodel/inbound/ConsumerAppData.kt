package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

/** The app data a producer is sent with, and that its consumers receive. */
@Serializable
data class ConsumerAppData(var screenShare: Boolean = false, val peerId: String)
