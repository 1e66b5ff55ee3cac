// Stand-in for the third-party Kotlin wrapper over libwebrtc (DataChannel, renamed
// io.evbenor.webrtc). The stand-in has no far end: what is sent on an open channel is delivered, in
// order, to whoever reads the channel's onMessage (a listener standing for the other side).
package io.evbenor.webrtc

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

enum class DataChannelState { Connecting, Open, Closing, Closed }

class DataChannel internal constructor(val label: String, val id: Int) {
    private val delivered = Channel<ByteArray>(Channel.UNLIMITED)

    val onMessage: Flow<ByteArray> = delivered.receiveAsFlow()

    var readyState = DataChannelState.Open
        private set
    var messagesSent = 0
        private set
    var bytesSent = 0L
        private set

    /** False, and nothing delivered, once the channel is closed. */
    fun send(data: ByteArray): Boolean {
        if (readyState != DataChannelState.Open || delivered.trySend(data).isFailure) return false
        messagesSent++
        bytesSent += data.size
        return true
    }

    fun close() {
        readyState = DataChannelState.Closed
        delivered.close()
    }
}
