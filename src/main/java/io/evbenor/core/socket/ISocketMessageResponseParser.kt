/*
 * Turns one raw room-node message text into a typed inbound event.
 */
package io.evbenor.core.socket

import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent

interface ISocketMessageResponseParser {
    fun parseResponse(response: String): InboundMeetingEvent
}
