package io.evbenor.media.utils

/** Where the media clients write their trace; the SDK routes it to its own logger. */
interface IMediaClientLogger {
    fun traceError(message: String)

    fun traceLog(message: String)

    fun traceWarning(message: String)
}
