package io.evbenor.core.controllers.polls

/**
 * The socket service's poll event ids (5xx; see SocketServiceUtils); the meeting stand-in uses the
 * same ids.
 */
enum class PollSocketEvent(val id: Int) {
    CREATE_POLL(500),
    UPDATE_POLL(501),
    GET_POLLS(502),
    VOTE_POLL(503),
}
