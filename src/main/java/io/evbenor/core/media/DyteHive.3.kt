package io.evbenor.core.media

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.hive.HiveSFUSocketHandler
import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.MediaStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import media.edge.ProducerToggleRequest

class DyteHive(
    private val socketHandler: HiveSFUSocketHandler,
    private val callStatsClient: CallStats,
    private val serialScope: CoroutineScope
) : IDyteHive {
    private var _sendTransport: HiveTransport? = null
    private val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
    /**
     * Must be set before a screen-share producer is created; otherwise the access throws and is
     * caught below as a create error.
     */
    private lateinit var _controllerContainer: IControllerContainer
    private val observer: MutableSharedFlow<HiveEmitData> = MutableSharedFlow()

    // Listens to the producer's events for as long as the producer lives.
    suspend fun handleProducer(
        producerType: ProducerType,
        producer: HiveProducer,
        onClosed: () -> Unit
    ) {
        producer.observer.collect {
            if (it.eventName == "close") {
                DyteLogger.info("DyteHive: $producerType producer id = ${producer.id} closed");
                // Producers are keyed by producerType.toString(), the same string callers pass to
                // pause, resume and remove. After a close, those calls find nothing and only log.
                _producers.remove(producerType.toString());
                onClosed()
            }
        }
    }

    private suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: HiveProducerOptions,
        onClosed: () -> Unit
    ) {
        DyteLogger.info("DyteHive::createProducer::${producerType.name}")
        // With no transport, or a closed one, nothing is produced, nothing is registered and
        // onClosed is never called.
        if (_sendTransport == null) {
            DyteLogger.info("DyteHive: cannot create producer, transport closed");
            return;
        }

        if (_sendTransport?.closed==true) {
            DyteLogger.info("DyteHive: cannot create producer, transport closed");
            return;
        }

        try {
            val producer = _sendTransport!!.produce(producerOptions);

            DyteLogger.info("DyteHive: got producer, " + producer.kind);

            // handleProducer suspends for as long as the producer's observer emits, so it runs in
            // its own coroutine; awaiting it here would keep createProducer from returning.
            serialScope.launch {
                handleProducer(producerType, producer, onClosed)
            }

            _producers.put(producerType.toString(), producer);
            val producerFacade = ProducerFacade(isSendTransport = true, producer = producer);
            callStatsClient.registerProducer(producerFacade)

            // Only a Boolean true counts; other values skip the screen-share events.
            if(producer.appData["screenShare"] ==true)
            {
                _controllerContainer.selfController.self.let {
                    _controllerContainer.participantController.onPeerScreenShareStarted(
                        it
                    )
                }
                _controllerContainer.selfController.emitEvent { it.onScreenShareStarted() };
            }

        } catch (e: Exception) {
            DyteLogger.error( "DyteHive: Create Producer Error for $producerType: $e");
        }
    }

    override suspend fun pauseProducer(type: String) {
        DyteLogger.info("DyteHive::pauseProducer::${type}")

        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: PauseProducer: Producer type = $type not found");
            return;
        }
        producer.pause();
        DyteLogger.info("DyteHive: ${type} producer id = ${producer.id} paused");
    }

    override suspend fun resumeProducer(type: String) {
        DyteLogger.info("DyteHive::resumeProducer::${type}")

        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: ResumeProducer: Producer type = $type not found");
            return;
        }
        producer.resume();
        DyteLogger.info("DyteHive: ${type} producer id = ${producer.id} resumed");
    }

    override fun removeProducer(type: String, stopTracks: Boolean?) {
        DyteLogger.info("DyteHive::removeProducer::${type}::stopTrack? ${stopTracks}")

        val producer = _producers[type]
        if (producer == null) {
            DyteLogger.info("DyteHive: Producer type = ${type} not found");
            return;
        }
        if (stopTracks == true) {
            producer.track.stop();
        }

        // The map entry is not removed here. It is dropped only when the close event reaches
        // handleProducer.
        serialScope.launch {
            producer.close(null);
        }
    }

    override suspend fun stopAllProducers() {
        DyteLogger.info("DyteHive::stopAllProducers::")

        for (entry in _producers.entries) {
            DyteLogger.info("DyteHive: StopAllProducers: Closing producer type = ${entry.key}");
            entry.value.close(null)
        }
    }

    override suspend fun resetVideoProducers(
        videoTrack: MediaStreamTrack?,
        screenShareTrack: MediaStreamTrack?
    ) {
        DyteLogger.info("DyteHive::resetVideoProducers::")

        if (videoTrack !==null) {
            // Tracks are not stopped, so the same track can be handed to the new producer.
            removeProducer(ProducerType.CAM.toString(), false)
            shareCam(videoTrack)
        }

        // The screen-share reset is independent of the camera reset above.
        if (screenShareTrack===null)
            return;

        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), false)
        shareScreen(screenShareTrack, null)
    }

    override suspend fun pauseCam() {
        DyteLogger.info("DyteHive::pauseCam::")
        var producer = getProducers()[ProducerType.CAM.toString()]

        if (producer==null) {
            DyteLogger.info("DyteHive: PauseCam: could not find cam producer");
            return
        }

        producer.pause()

        // Pausing locally is not enough: the server is also told, which pauseProducer never does.
        val request =  ProducerToggleRequest(producer.id, paused = true)
        socketHandler.toggleProducer(request)
    }

}
