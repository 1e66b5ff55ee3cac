package io.evbenor.core.controllers.polls

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.network.info.PollPermissions
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The meeting's polls, kept in the order they came; a subclass supplies the transport. The
 * Controller calls [setupEvents], then [loadPolls].
 */
abstract class BasePollsController(internal val permissions: PollPermissions) : EventEmitter<DytePollEventsListener>() {
    private val _polls = CopyOnWriteArrayList<DytePollMessage>()

    val polls: List<DytePollMessage>
        get() = _polls.toList()

    abstract fun setupEvents()

    abstract suspend fun loadPolls()

    abstract suspend fun sendPoll(question: String, options: List<String>, anonymous: Boolean, hideVotes: Boolean)

    abstract suspend fun sendVote(pollMessage: DytePollMessage, pollOption: DytePollOption)

    /**
     * A poll with a known id replaces the one held. With [isNew], listeners hear onNewPoll for a
     * poll not held before, then onPollUpdates.
     */
    protected fun onNewPoll(poll: DytePollMessage, isNew: Boolean) {
        val index = _polls.indexOfFirst { it.id == poll.id }
        if (index >= 0) _polls[index] = poll else _polls.add(poll)
        if (isNew) {
            val polls = polls
            emitEvent {
                if (index < 0) it.onNewPoll(poll)
                it.onPollUpdates(polls)
            }
        }
    }
}
