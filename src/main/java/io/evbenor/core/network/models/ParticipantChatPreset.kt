/*
 * Models a participant's chat permission preset decoded from JSON with kotlinx.serialization; the
 * public and private parts are required, while channel and message rules may be absent and then
 * decode to null.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantChatPreset(
    @SerialName("public") val `public`: PublicChatPreset,
    @SerialName("private") val `private`: PrivateChatPreset,
    val channel: ChatChannelPreset? = null,
    val message: ChatMessagePreset? = null,
) {
    @Serializable
    data class ChatChannelPreset(
        @SerialName("can_create") val canCreate: ChannelPermission,
        @SerialName("can_delete") val canDelete: ChannelPermission,
        @SerialName("can_update") val canUpdate: ChannelPermission,
        @SerialName("can_read_all") val canReadAll: Boolean
    ) {
        /**
         * Decoded by constant name, so the JSON must hold exactly NONE, PRIVATE, PUBLIC or ALL.
         */
        @Serializable
        enum class ChannelPermission { NONE, PRIVATE, PUBLIC, ALL }
    }

    /**
     * Cutoff windows are whole seconds held as Long.
     */
    @Serializable
    data class ChatMessagePreset(
        @SerialName("can_delete") val canDelete: MessagePermission,
        @SerialName("can_edit") val canEdit: MessagePermission,
        @SerialName("delete_cutoff_time_seconds") val deleteCutoffTimeSeconds: Long,
        @SerialName("edit_cutoff_time_seconds") val editCutoffTimeSeconds: Long
    ) {
        /**
         * The same name-based decoding applies here: NONE, SELF or ALL.
         */
        @Serializable
        enum class MessagePermission { NONE, SELF, ALL }
    }
}
