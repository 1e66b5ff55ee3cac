package io.evbenor.core.feat

/** One answer of a poll, with its votes and their count. */
data class DytePollOption(val text: String, val votes: List<DytePollVote>, val count: Int)
