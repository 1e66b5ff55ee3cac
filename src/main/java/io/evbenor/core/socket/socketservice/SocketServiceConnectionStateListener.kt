/*
 * Lets callers hear each new WebSocket connection state the socket service reports.
 */
package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.WebSocketConnectionState

interface SocketServiceConnectionStateListener {
    fun onConnectionStateChanged(newState: WebSocketConnectionState)
}
