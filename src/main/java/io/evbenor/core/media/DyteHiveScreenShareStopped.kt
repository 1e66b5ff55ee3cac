/*
 * Listener action that tells a self-events listener its screen share stopped.
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

object DyteHiveScreenShareStopped : (DyteSelfEventsListener) -> Unit {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onScreenShareStopped()
    }
}
