/*
 * Callbacks receiving the Sockrates instance with its connection state changes or errors.
 */
package io.evbenor.sockrates.client

interface SockratesWSListener {
    fun onConnectionStateChanged(sockrates: Sockrates, state: WebSocketConnectionState)
    fun onError(sockrates: Sockrates, e: Exception)
}
