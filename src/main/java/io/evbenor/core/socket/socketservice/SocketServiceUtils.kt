package io.evbenor.core.socket.socketservice

/**
 * The socket service's event ids. The numbers are not given anywhere, so each group has its own
 * hundred (room 1xx, preset 2xx, media 3xx; chat 4xx and polls 5xx in their own enums); the
 * meeting stand-in uses the same ids.
 */
object SocketServiceUtils {
    enum class RoomEvent(val id: Int) {
        JOIN_ROOM(100),
        KICK(101),
        KICK_ALL(102),
        PEER_STAGE_STATUS_UPDATE(103),
        GET_STAGE_REQUESTS(104),
        GET_STAGE_PEERS(105),
        GRANT_STAGE_REQUEST(106),
        DENY_STAGE_REQUEST(107),
        REQUEST_STAGE_ACCESS(108),
        CANCEL_STAGE_REQUEST(109),
        JOIN_STAGE(110),
        LEAVE_STAGE(111),
        BROADCAST_MESSAGE(112),
        BROADCAST_TO_PEERS(113),
    }

    enum class PresetEvent(val id: Int) {
        UPDATE_USER_PRESET(200),
    }

    enum class MediaEvent(val id: Int) {
        PEER_JOINED_BROADCAST(300),
    }
}
