package io.evbenor.core.chat

/** A chat message's kind as both chat servers number it. */
internal enum class MessageType(val type: Int) {
    TEXT(0),
    IMAGE(1),
    FILE(2),
}
