package io.evbenor.sockrates.client

/** Gets the messages that the server pushes for the event it was subscribed to. */
interface SockratesEventListener {
    fun onEvent(event: Int, messageId: String, payload: ByteArray?)
}
