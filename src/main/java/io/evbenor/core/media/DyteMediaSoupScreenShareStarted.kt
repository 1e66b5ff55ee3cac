/*
 * Listener action that tells a self-events listener its screen share started.
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

object DyteMediaSoupScreenShareStarted : (DyteSelfEventsListener) -> Unit {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onScreenShareStarted()
    }
}
