/*
 * On the hive's serial scope, stops screen sharing and, only if that returns true, marks it to
 * stop automatically.
 */
package io.evbenor.core.media

import kotlinx.coroutines.launch

internal class DyteHiveShareScreenDisconnect(private val hive: DyteHive) : () -> Unit {
    override fun invoke() {
        hive.serialScope.launch {
            val result = hive.stopShareScreen("Produce_Disconnected")
            if (result) {
                DyteUserMedia.markScreenShareToStopAutomatically()
            }
        }
    }
}
