package io.evbenor.core.observability

/** Times named spans of work, such as "self::enableAudio". */
internal interface IDyteTracer {
    fun startTrace(name: String)
    fun endTrace(name: String)
}
