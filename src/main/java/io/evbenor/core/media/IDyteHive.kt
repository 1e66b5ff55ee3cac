/*
 * Declares the Hive engine's work in three groups: setting up its two transports, managing self's
 * producers, and creating and closing consumers of remote media. Producer calls pass a producer
 * type's name as a String, while consumer calls pass consumer ids. Other code watches the engine
 * through the shared flow from getObserverFlow, and signalling goes through the SFU socket
 * handler.
 */
package io.evbenor.core.media

import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * The Hive SFU's media engine: a publisher and a subscriber transport, producers keyed by
 * [ProducerType] name, consumers by id.
 */
internal interface IDyteHive : IDyteSFUUtils {
    /**
     * Keys are producer ids and values are consumer ids. The map is mutable, so callers outside
     * the engine can add or drop links.
     */
    val producerIdToConsumerIdMap: MutableMap<String, String>

    /**
     * A read-only view keyed by consumer id; closeConsumer and closeConsumers take these same ids.
     */
    val consumers: Map<String, HiveConsumer>

    fun getSfuSocketHandler(): HiveSFUSocketHandler

    fun getObserverFlow(): MutableSharedFlow<HiveEmitData>

    fun init()

    /** A null list fetches the ICE servers from the API. */
    suspend fun setupTransports(iceServers: List<IceServerData>? = null)

    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>)

    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>)

    suspend fun pauseProducer(type: String)

    suspend fun resumeProducer(type: String)

    fun removeProducer(type: String, stopTracks: Boolean?)

    suspend fun stopAllProducers()

    /**
     * Takes the camera track and the screen-share track in one call, and either may be null.
     */
    suspend fun resetVideoProducers(videoTrack: MediaStreamTrack?, screenShareTrack: MediaStreamTrack?)

    suspend fun pauseCam()

    suspend fun resumeCam()

    suspend fun pauseMic()

    suspend fun resumeMic()

    fun disableCam()

    fun disableMic()

    fun disableScreenShare()

    suspend fun replaceTrack(type: String, track: MediaStreamTrack)

    suspend fun consumePeer(producingPeerId: String)

    suspend fun handleNewConsumer(hiveConsumerOptions: HiveConsumerOptions)

    suspend fun closeConsumer(consumerId: String, force: Boolean?)

    /**
     * Takes one force flag for the whole list of ids, where closeConsumer takes one for a single
     * id.
     */
    suspend fun closeConsumers(consumerIds: List<String>, force: Boolean?)

    /** A null peerId closes every consumer. */
    suspend fun cleanupConsumers(peerId: String?)

    suspend fun shareCam(videoTrack: MediaStreamTrack?)

    suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?)

    suspend fun shareMic(audioTrack: MediaStreamTrack?)

    /**
     * Either half may be null. IDyteMediaSoupUtils types its audio half as Any? instead.
     */
    fun getSelfTrack(): Pair<AudioStreamTrack?, VideoStreamTrack?>
}
