package io.evbenor.core.host

/**
 * What a host may do to others. Each call checks self's host permission, then sends the request
 * without waiting; the room's answer arrives as the matching event.
 */
internal interface IHostController {
    fun kick(peerId: String)

    fun kickAll()

    fun muteAllAudio()

    fun muteAllVideo()

    fun pin(peerId: String)

    fun unpin()

    fun acceptWaitlistedRequest(peerId: String)

    fun rejectWaitlistedRequest(peerId: String)
}
