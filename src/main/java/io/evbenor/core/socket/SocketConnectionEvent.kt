package io.evbenor.core.socket

/**
 * The room-node socket's connection events. Not sealed: SocketController's `when` handles only
 * the first four.
 */
internal abstract class SocketConnectionEvent {
    object Connected : SocketConnectionEvent()
    object Connecting : SocketConnectionEvent()
    object ConnectionFailed : SocketConnectionEvent()
    class Disconnected(val code: Int, val reason: String) : SocketConnectionEvent()
    object Reconnected : SocketConnectionEvent()
    class ReconnectionAttemptFailed(val attempt: Int) : SocketConnectionEvent()
}

internal interface SocketConnectionEventListener {
    fun onConnectionEvent(event: SocketConnectionEvent)
}
