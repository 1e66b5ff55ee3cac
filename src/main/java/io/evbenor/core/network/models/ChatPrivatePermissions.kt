/*
 * Holds the v1 private-chat rights; any flag may be absent and then decodes as null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatPrivatePermissions(
    val canSend: Boolean? = null,
    val canReceive: Boolean? = null,
    val text: Boolean? = null,
    val files: Boolean? = null,
)
