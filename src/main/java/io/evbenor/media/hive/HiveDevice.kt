/*
 * Creates send and receive HiveTransports that differ only in the first flag passed, and gives
 * each the device's scope and logger.
 */
package io.evbenor.media.hive

import io.evbenor.media.utils.IMediaClientLogger
import kotlinx.coroutines.CoroutineScope

/** Makes the Hive transports; their work runs on [scope]. */
class HiveDevice(
    private val options: HiveDeviceOptions,
    private val scope: CoroutineScope,
    private val logger: IMediaClientLogger,
) {
    fun createSendTransport(options: HiveTransportOptions): HiveTransport = HiveTransport(true, options, scope, logger)

    fun createRecvTransport(options: HiveTransportOptions): HiveTransport = HiveTransport(false, options, scope, logger)
}
