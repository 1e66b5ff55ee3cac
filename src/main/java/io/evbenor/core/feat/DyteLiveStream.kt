package io.evbenor.core.feat

import io.evbenor.core.controllers.LiveStreamController
import kotlinx.coroutines.launch

/** Where the meeting's livestream stands. */
enum class LivestreamState { NONE, STARTING, STARTED, ENDING, ENDED, ERRORED }

/** The livestream's state and, while it runs, the URL viewers watch. */
data class DyteLivestreamData(val state: LivestreamState, val liveStreamUrl: String?)

/**
 * The meeting's livestream. start and stop return at once; the livestream listeners hear each
 * step.
 */
class DyteLiveStream internal constructor(private val liveStreamController: LiveStreamController) {
    val state: LivestreamState get() = liveStreamController.livestreamData.state

    val liveStreamUrl: String? get() = liveStreamController.livestreamData.liveStreamUrl

    fun start() {
        liveStreamController.serialScope.launch { liveStreamController.start() }
    }

    fun stop() {
        liveStreamController.serialScope.launch { liveStreamController.stop() }
    }
}
