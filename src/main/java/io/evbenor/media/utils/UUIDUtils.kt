package io.evbenor.media.utils

import java.util.UUID

object UUIDUtils {
    /** A new random UUID string on every read. */
    val random: String get() = UUID.randomUUID().toString()
}
