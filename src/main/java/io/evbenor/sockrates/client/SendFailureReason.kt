package io.evbenor.sockrates.client

sealed class SendFailureReason : FailureReason {
    abstract val event: Int
    abstract val messageId: String

    data class Other(
        override val event: Int,
        override val messageId: String,
        val cause: Exception,
    ) : SendFailureReason()

    /** The request went out and no response came in time. */
    data class Timeout(
        override val event: Int,
        override val messageId: String,
    ) : SendFailureReason()
}
