package io.evbenor.sockrates.client

sealed class WebSocketConnectionState {
    data object Connecting : WebSocketConnectionState()
    data object Connected : WebSocketConnectionState()
    data object ConnectFailed : WebSocketConnectionState()

    /** [code] is the websocket close code: 1000 for a normal closure, 1006 for a lost connection. */
    data class Disconnected(val code: Int) : WebSocketConnectionState()
}
