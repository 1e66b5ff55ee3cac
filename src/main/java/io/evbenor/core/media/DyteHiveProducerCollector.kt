/*
 * Reacts to events emitted by one hive producer. A close event removes the producer's entry, keyed
 * by its type's string form, from the hive and runs the disconnect callback. A track-ended event
 * runs that callback only for types other than CAM and MIC.
 */
package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class DyteHiveProducerCollector(
    private val producer: HiveProducer,
    private val hive: DyteHive,
    private val producerType: ProducerType,
    private val onDisconnect: () -> Unit
) : FlowCollector<HiveEmitData> {
    override suspend fun emit(data: HiveEmitData) {
        // Any event name other than these two is ignored.
        when (data.eventName) {
            "close" -> onClose(data.data)
            "trackended" -> onTrackEnded()
        }
    }

    private suspend fun onClose(data: Any?) {
        // A close without a payload skips the close handling and only removes the entry and
        // disconnects.
        if (data == null) {
            hive._producers.remove(producerType.toString())
            onDisconnect()
            return
        }

        val props = data as Map<*, *>
        val offerSdp = props["offerSdp"] as SessionDescription
        val callback =
            props["callback"] as suspend (answer: SessionDescription) -> Any
        val reason = props["reason"] as? String? ?: "Reason not provided peepoSad"
        DyteLogger.info("DyteHive: Producer Id = ${producer.id} closed with reason: $reason")

        // Collectors sharing this hive handle closes one at a time under its mutex, and the entry
        // is removed only after handling finishes.
        hive.producerCloseMutex.withLock {
            hive.handleProducerClose(producerType, producer, offerSdp, callback)
        }

        hive._producers.remove(producerType.toString())
        onDisconnect()
    }

    private fun onTrackEnded() {
        DyteLogger.info("DyteHive: Producer Trackended for $producerType")
        // Camera and microphone producers stay connected when their track ends.
        if (producerType == ProducerType.CAM || producerType == ProducerType.MIC) {
            return
        }

        onDisconnect()
    }
}
