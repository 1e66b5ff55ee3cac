/*
 * Listener action that reports a failed screen-share start with the reason "cancelled by user".
 */
package io.evbenor.core.media

import io.evbenor.core.listeners.DyteSelfEventsListener

object DyteHiveScreenShareCancelled : (DyteSelfEventsListener) -> Unit {
    override fun invoke(listener: DyteSelfEventsListener) {
        listener.onScreenShareStartFailed("cancelled by user")
    }
}
