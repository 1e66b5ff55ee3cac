package io.evbenor.core.utils

import java.util.UUID

/** Makes the id this client joins a meeting under: a new random UUID each time. */
internal class PeerIdGenerator {
    fun generate(): String = UUID.randomUUID().toString()
}
