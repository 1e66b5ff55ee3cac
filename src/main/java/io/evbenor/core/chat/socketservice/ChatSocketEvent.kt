package io.evbenor.core.chat.socketservice

/**
 * The socket service's chat event ids (4xx; see SocketServiceUtils); the meeting stand-in uses
 * the same ids.
 */
internal enum class ChatSocketEvent(val id: Int) {
    GET_MESSAGES(400),
    GET_PAGINATED_MESSAGES(401),
    SEND_MESSAGE_TO_ROOM(402),
    SEND_MESSAGE_TO_PEERS(403),
    GET_CHANNELS(404),
    CREATE_CHANNEL(405),
    UPDATE_CHANNEL(406),
    GET_CHANNEL_MEMBERS(407),
    SEND_MESSAGE_TO_CHANNEL(408),
}
