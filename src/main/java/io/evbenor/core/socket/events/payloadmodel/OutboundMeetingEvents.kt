package io.evbenor.core.socket.events.payloadmodel

/** The socket.io event that carries every outbound {type, payload} envelope. */
enum class OutboundMeetingEvents(val eventName: String) {
    SEND_MESSAGE("event://client-simple-message"),
}
