/*
 * Reads pass straight to the polls controller; create and vote check self's permission, then
 * launch the send on serialScope and return at once. Listeners added here are registered on the
 * controller, which is also the emitter.
 */
package io.evbenor.core.feat

import io.evbenor.core.controllers.polls.BasePollsController
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The meeting's polls. Creating and voting are refused, and logged, without the permission. */
class DytePoll internal constructor(
    private val pollsController: BasePollsController,
    private val serialScope: CoroutineScope,
) : PublicAPIEmitter<DytePollEventsListener>() {

    override val emitterSuperClass: BasePollsController = pollsController

    val polls: List<DytePollMessage>
        get() = pollsController.polls

    /**
     * Only permission is checked here; question and options are passed on as given.
     */
    fun create(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean) {
        if (!pollsController.permissions.canCreate) return DyteLogger.warn("DytePolls::create::not permitted")
        serialScope.launch { pollsController.sendPoll(question, options, anonymous, hideVotes) }
    }

    fun vote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        // A refused vote returns early, so no coroutine is launched.
        if (!pollsController.permissions.canVote) return DyteLogger.warn("DytePolls::vote::not permitted")
        serialScope.launch { pollsController.sendVote(pollMessage, pollOption) }
    }
}
