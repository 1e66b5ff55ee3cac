package io.evbenor.core.network.info

import io.evbenor.core.network.models.ChatPrivatePermissions
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.PrivateChatPreset
import io.evbenor.core.network.models.UserPresetDataWrapper

/**
 * @property canSend Whether the participant can send chat
 * @property canSendText Whether the participant can send chat with a text (string)
 * @property canSendFiles Whether the participant can send files via chat
 * @property canReceiveMessages Whether the participant can view other's chats or not
 */
data class PrivateChatPermissions internal constructor(
    val canSend: Boolean,
    val canSendText:Boolean,
    val canSendFiles:Boolean,
    val canReceiveMessages:Boolean,
) {
    companion object {
        /**
         * Throws when data, preset or permissions is null. A missing chat block or missing private
         * props instead yields all-false permissions through the nullable constructor.
         */
        internal fun getChatPermissionsFromV1(userPresetData: UserPresetDataWrapper): PrivateChatPermissions {
            return userPresetData.data?.preset?.permissions?.let {
                PrivateChatPermissions(it.chat?.chatPrivateProps)
            } ?: throw IllegalArgumentException("not sufficent data to build chat permissions from v1 api")
        }

        internal fun getChatPermissionsFromV2(participantPreset: ParticipantPreset): PrivateChatPermissions {
            return PrivateChatPermissions(participantPreset.permissions.chat.private);
        }
    }
    /**
     * Any absent field becomes false, so missing data denies a permission rather than granting it.
     */
    constructor(privatePerms: ChatPrivatePermissions?): this(
        privatePerms?.canSend ?: false,
        privatePerms?.text ?: false,
        privatePerms?.files ?: false,
        privatePerms?.canReceive ?: false
    )

    constructor(preset: PrivateChatPreset): this(
        preset.canSend,
        preset.text,
        preset.files,
        preset.canReceive,
    )

    /**
     * Keys follow this class's property names, not the source fields text, files and canReceive.
     */
    fun toMap(): Map<String, Any> {
        return hashMapOf(
            "canSend" to canSend,
            "canSendText" to canSendText,
            "canSendFiles" to canSendFiles,
            "canReceiveMessages" to canReceiveMessages,
        )
    }
}
