/*
 * Wraps an event code, message id and optional payload into a SocketMessage, encodes it and sends
 * the bytes. Any exception along the way becomes a Failure carrying the event, id and cause
 * instead of being thrown.
 */
package io.evbenor.sockrates.client

import message.v1.SocketMessage
import okio.ByteString.Companion.toByteString

internal suspend fun Sockrates.sendMessage(
    event: Int,
    messageId: String,
    payload: ByteArray?
): SockratesResult<Unit, SendFailureReason.Other> {
    try {
        val message = SocketMessage(
            event = event,
            messageId = messageId,
            payload = payload?.toByteString()
        )

        val bytes = encode(message)

        send(bytes)

        return SockratesResult.Success(Unit)
    } catch (e: Exception) {
        logger.error("Sockrates: failed to send {event: $event, messageId: $messageId} -> ${e.message}")

        return SockratesResult.Failure(
            reason = SendFailureReason.Other(
                event = event,
                messageId = messageId,
                cause = e
            )
        )
    }
}
