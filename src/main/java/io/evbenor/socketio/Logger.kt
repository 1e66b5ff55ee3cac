package io.evbenor.socketio

/**
 * Hands the client's log lines to the logger that the app sets; without one they are dropped.
 */
object Logger {
    @Volatile
    private var externalLogger: ExternalLogger? = null

    fun setExternalLogger(logger: ExternalLogger) {
        externalLogger = logger
    }

    internal fun debug(message: String) {
        externalLogger?.debug(message)
    }

    internal fun warn(message: String, cause: Throwable? = null) {
        externalLogger?.warn(message, cause)
    }
}
