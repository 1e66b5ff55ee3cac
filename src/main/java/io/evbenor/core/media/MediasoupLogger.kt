/*
 * Forwards media client error, log and warning traces to DyteLogger at error, debug and warn
 * level.
 */
package io.evbenor.core.media

import io.evbenor.core.observability.DyteLogger
import io.evbenor.media.utils.IMediaClientLogger

internal class MediasoupLogger : IMediaClientLogger {
    override fun traceError(message: String) {
        DyteLogger.error(message)
    }

    override fun traceLog(message: String) {
        DyteLogger.debug(message)
    }

    override fun traceWarning(message: String) {
        DyteLogger.warn(message)
    }
}
