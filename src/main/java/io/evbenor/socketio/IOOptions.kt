package io.evbenor.socketio

/**
 * Reconnection settings of a [Manager]. The defaults are socket.io's: attempts without end, one
 * second apart.
 */
class IOOptions {
    var reconnectionAttempts: Int = Int.MAX_VALUE
    var reconnectionDelay: Long = 1000L
}
