package io.evbenor.core.feat

/** A poll: [voted] holds the user ids of everyone who voted. */
data class DytePollMessage(
    val id: String,
    val question: String,
    val anonymous: Boolean,
    val hideVotes: Boolean,
    val createdBy: String,
    val options: List<DytePollOption>,
    val voted: List<String>,
)
