package io.evbenor.core.socket.socketservice

/**
 * The socket service: binary Wire messages by numeric event id ([SocketServiceUtils],
 * ChatSocketEvent, PollSocketEvent).
 */
interface ISockratesSocketService {
    /** Throws when the connection cannot be made. */
    suspend fun connect()

    fun disconnect()

    /** Points the next [connect] at the URL for this peer id. */
    fun refreshUrl(peerId: String)

    suspend fun send(topic: Int, payload: ByteArray?)

    /** The payload of the server's answer; null when none came or the request could not be sent. */
    suspend fun requestResponse(topic: Int, payload: ByteArray?): ByteArray?

    fun subscribe(topic: Int, listener: SocketServiceEventListener)

    fun unsubscribe(topic: Int, listener: SocketServiceEventListener)

    fun addConnectionStateListener(listener: SocketServiceConnectionStateListener)
}
