/*
 * Receives, while suspended, the inbound room-node events of the types it registered for.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

internal interface SocketMessageEventListener {
    suspend fun onMessageEvent(event: InboundMeetingEvent)
}
