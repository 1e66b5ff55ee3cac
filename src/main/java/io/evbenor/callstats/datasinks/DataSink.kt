package io.evbenor.callstats.datasinks

import io.evbenor.callstats.events.EventEntry
import io.evbenor.callstats.utils.Logger
import kotlinx.serialization.json.Json

/**
 * Where recorded events go. The call-stats backend is an observability server, so each entry is
 * written to the log as the JSON it would have been sent as.
 */
class DataSink(private val logger: Logger) {
    private val json = Json { encodeDefaults = true }

    fun receive(chunk: List<EventEntry>) {
        chunk.forEach { logger.log(json.encodeToString(EventEntry.serializer(), it)) }
    }
}
