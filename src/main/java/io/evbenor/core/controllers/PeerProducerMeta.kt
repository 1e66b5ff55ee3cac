/*
 * Mutable record of one peer's producer: id, kind, pause and screen-share flags.
 */
package io.evbenor.core.controllers

internal data class PeerProducerMeta(
    var producerId: String,
    var kind: String,
    var paused: Boolean,
    var screenShare: Boolean,
    var peerId: String
)
