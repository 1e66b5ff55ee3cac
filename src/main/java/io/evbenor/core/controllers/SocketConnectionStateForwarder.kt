/*
 * Relays socket-service connection state changes into the controller's
 * sockratesSocketServiceConnectionState by emitting each new state from a coroutine on the
 * controller's serialScope.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlinx.coroutines.launch

internal class SocketConnectionStateForwarder(
    private val controller: Controller
) : SocketServiceConnectionStateListener {

    override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
        // The emit runs inside launch, so this listener callback returns at once rather than
        // waiting for the emit to finish.
        controller.serialScope.launch {
            controller.sockratesSocketServiceConnectionState.emit(newState)
        }
    }

}
