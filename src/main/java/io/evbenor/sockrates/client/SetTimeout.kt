/*
 * Suspends for the given time and runs onTimeout only if the timer expires; if the caller is
 * cancelled first, it returns silently.
 */
package io.evbenor.sockrates.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withTimeout

internal suspend fun Sockrates.setTimeout(timeoutInMillis: Long, onTimeout: () -> Unit) {
    try {
        withTimeout(timeoutInMillis) {
            // Suspends until the timeout fires or the caller is cancelled.
            awaitCancellation()
        }
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so it must be caught before the
        // next clause or onTimeout would never run.
        onTimeout()
    } catch (e: CancellationException) {
        return
    } catch (e: Exception) {
        logger.error("Sockrates: setTimeout exception -> $e")
    }
}
