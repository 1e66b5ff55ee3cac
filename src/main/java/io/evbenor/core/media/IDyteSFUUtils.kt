package io.evbenor.core.media

/**
 * The mute and unmute calls return a nullable Boolean. The producer cleanup takes an optional reason
 * that defaults to null; stopping a screen share names its reason.
 */
internal interface IDyteSFUUtils {
    suspend fun cleanupTransport()

    fun handlePauseConsumer(id: String)

    fun handleResumeConsumer(id: String)

    suspend fun leaveCall()

    suspend fun muteSelfAudio(): Boolean?

    suspend fun muteSelfVideo(): Boolean?

    suspend fun produceMedia()

    suspend fun refreshTracks()

    suspend fun startShareScreen()

    suspend fun cleanupConsumers()

    suspend fun cleanupProducers(reason: String? = null)

    suspend fun stopShareScreen(reason: String): Boolean?

    fun switchCamera(deviceId: String? = null)

    suspend fun unmuteSelfAudio(): Boolean?

    suspend fun unmuteSelfVideo(): Boolean?
}
