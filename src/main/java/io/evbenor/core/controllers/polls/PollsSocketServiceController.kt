/*
 * Connects the shared poll logic in BasePollsController to a socket service. setupEvents registers
 * one listener for the create and update events, and live polls then reach onNewPoll with the flag
 * set to true. loadPolls asks for the full list once, feeds each poll to onNewPoll with the flag
 * set to false, and then sends a single onPollUpdates. sendPoll and sendVote only encode a request
 * and send it. Changes come back through the listener, never from these calls. parsePoll is the
 * one place where a wire Poll becomes a DytePollMessage.
 */
package io.evbenor.core.controllers.polls

import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DytePollOption
import io.evbenor.core.feat.DytePollVote
import io.evbenor.core.network.info.PollPermissions
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import socket.polls.GetPollsResponse
import socket.polls.NewPollRequest
import socket.polls.Poll
import socket.polls.UpdatePollResponse
import socket.polls.VotePollRequest
import kotlin.coroutines.cancellation.CancellationException

class PollsSocketServiceController(
    permissions: PollPermissions,
    private val socket: ISockratesSocketService,
) : BasePollsController(permissions) {

    private val pollSocketListener = object : SocketServiceEventListener {
        override fun onEvent(event: Int, eventId: String, payload: ByteArray?) {
            // A null payload cannot be decoded, so it is logged and dropped.
            if (payload == null) {
                DyteLogger.warn("PollsSocketServiceController::socketEvent ${event}::received payload is null")
                return
            }

            // Create and update payloads share the UpdatePollResponse shape. Any other event id
            // returns without doing anything.
            val poll = when (event) {
                PollSocketEvent.CREATE_POLL.id -> {
                    DyteLogger.info("DytePolls::onEvent::create_poll")
                    UpdatePollResponse.ADAPTER.decode(payload).poll
                }

                PollSocketEvent.UPDATE_POLL.id -> {
                    DyteLogger.info("DytePolls::onEvent::update_poll")
                    UpdatePollResponse.ADAPTER.decode(payload).poll
                }

                else -> return
            }
            // A decoded response with no poll is ignored.
            poll?.let { onNewPoll(parsePoll(it), true) }
        }
    }

    override fun setupEvents() {
        DyteLogger.info("DytePolls::using socket-service polls::")

        // Both subscriptions share one listener, which tells the events apart by the id passed to
        // onEvent.
        socket.subscribe(PollSocketEvent.CREATE_POLL.id, pollSocketListener)
        socket.subscribe(PollSocketEvent.UPDATE_POLL.id, pollSocketListener)
    }

    override suspend fun loadPolls() {
        DyteLogger.debug("DytePolls::loadPolls::")
        try {
            // A null response ends loading quietly, and no update is emitted.
            val pollsPayload = socket.requestResponse(PollSocketEvent.GET_POLLS.id, null)
                ?: return
            GetPollsResponse.ADAPTER.decode(pollsPayload).polls.forEach { poll -> onNewPoll(parsePoll(poll), false) }
            // Emitted once after the whole batch rather than once per poll, and skipped when there
            // are no polls.
            if (polls.isNotEmpty()) emitEvent { it.onPollUpdates(polls) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DyteLogger.warn("DytePolls::loadPolls::failed ${e.message}")
        }
    }

    override suspend fun sendPoll(
        question: String,
        options: List<String>,
        anonymous: Boolean,
        hideVotes: Boolean,
    ) {
        DyteLogger.info("DytePolls::sendPoll::")
        socket.send(
            PollSocketEvent.CREATE_POLL.id,
            NewPollRequest.ADAPTER.encode(NewPollRequest(question, options, anonymous, hide_votes = hideVotes)),
        )
    }

    override suspend fun sendVote(pollMessage: DytePollMessage, pollOption: DytePollOption) {
        DyteLogger.info("DytePolls::sendVote::")
        socket.send(
            PollSocketEvent.VOTE_POLL.id,
            VotePollRequest.ADAPTER.encode(
                VotePollRequest(
                    pollMessage.id,
                    pollMessage.options.indexOf(pollOption),
                ),
            ),
        )
    }

    private fun parsePoll(poll: Poll): DytePollMessage {
        val pollOptions = mutableListOf<DytePollOption>()
        val votedBy = mutableListOf<String>()

        poll.options.forEach { option ->
            val pollVotes = mutableListOf<DytePollVote>()
            // The stated count comes from option.count, with null read as 0. It is not taken from
            // the size of the votes list.
            val pollOption = DytePollOption(option.text, pollVotes, option.count?.toInt() ?: 0)
            option.votes.forEach {
                pollVotes.add(DytePollVote(it.user_id, it.name))
                votedBy.add(it.user_id)
            }
            pollOptions.add(pollOption)
        }

        return DytePollMessage(
            poll.poll_id,
            poll.question,
            poll.anonymous,
            poll.hide_votes,
            poll.created_by,
            pollOptions,
            votedBy.distinct(),
        )
    }
}
