package io.evbenor.core.socket.events

/**
 * The message types the client sends to the room-node server. As with [InboundMeetingEventType],
 * each [type] is the entry's name in lower case (e.g. "send_chat_message"); the server answers a
 * request such as GET_ROUTER_RTP_CAPABILITIES with an envelope of the inbound type
 * ("router_capability").
 */
enum class OutboundMeetingEventType {
    JOIN_ROOM,
    GET_ROOM_STATE,
    GET_ROUTER_RTP_CAPABILITIES,
    CREATE_WEBRTC_TRANSPORT,
    CONNECT_WEBRTC_TRANSPORT,
    PRODUCE,
    CLOSE_PRODUCER,
    MUTE_SELF_AUDIO,
    UN_MUTE_SELF_AUDIO,
    GET_CHAT_MESSAGES,
    SEND_CHAT_MESSAGE,
    ROOM_MESSAGE,
    PEER_MESSAGE,
    ENABLE_PLUGIN,
    DISABLE_PLUGIN;

    val type: String = name.lowercase()
}
