package io.evbenor.core.observability

import java.util.concurrent.ConcurrentHashMap

/** Logs how long each trace took, from its start to its end, through DyteLogger. */
internal class DyteTracer : IDyteTracer {
    private val startedAt = ConcurrentHashMap<String, Long>()

    override fun startTrace(name: String) {
        startedAt[name] = System.nanoTime()
    }

    /** An end with no start logs nothing. */
    override fun endTrace(name: String) {
        val start = startedAt.remove(name) ?: return
        DyteLogger.debug("trace $name", mapOf("durationMs" to (System.nanoTime() - start) / 1_000_000))
    }
}
