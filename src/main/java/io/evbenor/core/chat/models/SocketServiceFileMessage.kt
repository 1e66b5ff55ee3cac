/*
 * Serializable file message record holding a link, name and size, visible only inside its module.
 */
package io.evbenor.core.chat.models

import kotlinx.serialization.Serializable

@Serializable
internal data class SocketServiceFileMessage(
    val link: String,
    val name: String,
    val size: Long
)
