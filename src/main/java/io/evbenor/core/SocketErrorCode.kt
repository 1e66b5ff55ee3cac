package io.evbenor.core

/** Errors of a request sent over the room-node socket; they use the 3000 range. */
enum class SocketErrorCode(val code: Int) {
    Get_Socket_Response_Is_Null(3000),
    Get_Socket_Response_Timeout(3001),
}
