/*
 * Holds a participant's permissions grouped by area (host, media, chat, polls and so on) and
 * answers yes/no questions about what the participant may do. Instances are built by one of two
 * companion factories, one from a v1 preset wrapper and one from a v2 participant preset. Each
 * factory asks the matching per-area permission type to build its own part from the same input.
 * `toMap` turns most groups into nested maps, and `mediaRoomType` is state that the caller must
 * set after construction.
 */
package io.evbenor.core.network.info

import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.network.models.ParticipantPreset
import io.evbenor.core.network.models.ParticipantPresetConfig
import io.evbenor.core.network.models.UserPresetDataWrapper
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

data class SelfPermissions(
    val miscellaneous: MiscellaneousPermissions,
    val host: HostPermissions,
    val plugins: PluginPermissions,
    val polls: PollPermissions,
    val media: MediaPermissions,
    val chat: ChatPermissions,
    val privateChat: PrivateChatPermissions,
    val waitingRoom: WaitingRoomPermissions,
    val liveStream: LiveStreamPermissions,
    val userConfig: ParticipantPresetConfig? = null,
    val chatChannel: ChatChannelPermissions? = null,
    val chatMessage: ChatMessagePermissions? = null
) {

    /**
     * Declared in the body, so it is outside the constructor and is not copied by `copy()` or
     * compared by `equals`. Neither factory sets it, so reading it before it is assigned throws
     * `UninitializedPropertyAccessException`.
     */
    internal lateinit var mediaRoomType: DyteMediaRoomType

    /**
     * Writes nine keys. `privateChat`, `chatChannel` and `chatMessage` are not written, and the
     * live stream group goes under the lower-case key "livestream".
     */
    fun toMap(): Map<String, Any> {
        val map = HashMap<String, Any>()
        map["miscellaneous"] = miscellaneous.toMap()
        map["media"] = media.toMap()
        map["plugins"] = plugins.toMap()
        map["polls"] = polls.toMap()
        map["chat"] = chat.toMap()
        map["host"] = host.toMap()
        map["waitingRoom"] = waitingRoom.toMap()
        map["livestream"] = liveStream.toMap()
        // A null `userConfig` is encoded as the JSON text "null", so the "config" key is always
        // present and always holds a string.
        val jsonString: String = Json.encodeToString(userConfig)
        map["config"] = jsonString
        return map
    }

    /**
     * This is an OR across the media permission and the stage state. For example, NOT_ALLOWED with
     * ON_STAGE gives true, and ALLOWED with any stage status gives true.
     */
    fun canPublishVideo(stageStatus: StageStatus): Boolean {
        return (media.video.permission == DyteMediaPermission.ALLOWED) ||
            stageStatus == StageStatus.ON_STAGE ||
            stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    /**
     * This uses the same rule as `canPublishVideo`, but checks the audio permission, which sits
     * directly on `media` instead of in a nested group.
     */
    fun canPublishAudio(stageStatus: StageStatus): Boolean {
        return (media.audioPermission == DyteMediaPermission.ALLOWED) ||
            stageStatus == StageStatus.ON_STAGE ||
            stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE
    }

    /**
     * [PollPermissions.canCreate]
     */
    fun canCreatePoll(): Boolean {
        return polls.canCreate
    }

    /**
     * [PollPermissions.canView]
     */
    fun canViewPoll(): Boolean {
        return polls.canView
    }

    /**
     * [PollPermissions.canVote]
     */
    fun canVoteOnPoll(): Boolean {
        return polls.canVote
    }

    /**
     * [PluginPermissions.canClose]
     */
    fun closePlugins(): Boolean {
        return plugins.canClose
    }

    /**
     * [PluginPermissions.canLaunch]
     */
    fun canStartPlugins(): Boolean {
        return plugins.canLaunch
    }

    /**
     * [HostPermissions.canTriggerRecording]
     */
    fun canRecord(): Boolean {
        return host.canTriggerRecording
    }

    /**
     * [ChatPermissions.canSendText]
     */
    fun canSendChatText(): Boolean {
        return chat.canSendText
    }

    /**
     * [ChatPermissions.canSendFiles]
     */
    fun canSendChatFile(): Boolean {
        return chat.canSendFiles
    }

    /**
     * [HostPermissions.canMuteAudio] ||
     * [HostPermissions.canMuteVideo] ||
     * [HostPermissions.canKickParticipant] ||
     * [HostPermissions.canPinParticipant]
     */
    fun canDoParticipantHostControls(): Boolean {
        // True if any one of the four host abilities is granted. A participant who may only pin
        // others still counts as having participant host controls.
        return host.canMuteAudio ||
            host.canMuteVideo ||
            host.canKickParticipant ||
            host.canPinParticipant
    }

    companion object {
        @Throws(IllegalArgumentException::class)
        internal fun getParticipantPermissionsFromV1(
            userPresetData: UserPresetDataWrapper
        ): SelfPermissions {
            // Each `!!` below needs data, preset and permissions to be non-null. This check turns
            // their absence into an `IllegalArgumentException` before any group is built.
            if (userPresetData.data == null ||
                userPresetData.data?.preset == null ||
                userPresetData.data?.preset?.permissions == null
            ) {
                throw IllegalArgumentException(
                    "not enough data to build participant permissions from v1",
                )
            }
            val miscellaneousPermissions = MiscellaneousPermissions
                .createFromV1(userPresetData.data!!.preset!!.permissions!!)
            // The per-area builders each get the whole wrapper and read their own part of it. Any
            // of them may throw on input it cannot use.
            val host = HostPermissions.getHostPermissionsFromV1(userPresetData)
            val plugins = PluginPermissions.getPluginPermissionsFromV1(userPresetData)
            val polls = PollPermissions.getPollPermissionsFromV1(userPresetData)
            val media = MediaPermissions.getMediaPermissionsFromV1(userPresetData)
            val chat = ChatPermissions.getChatPermissionsFromV1(userPresetData)
            val privateChat = PrivateChatPermissions.getChatPermissionsFromV1(userPresetData)
            // The config is taken from the preset without further checks and may itself be null.
            val userConfig = userPresetData.data?.preset!!.config
            val waitingRoom = WaitingRoomPermissions.getPermissionsFromV1(userPresetData)
            val liveStreamPermissions = LiveStreamPermissions.getLiveStreamPermissionsFromV1(userPresetData)
            // Only ten arguments are passed, so `chatChannel` and `chatMessage` stay null for
            // permissions built from v1 data.
            return SelfPermissions(
                miscellaneousPermissions,
                host,
                plugins,
                polls,
                media,
                chat,
                privateChat,
                waitingRoom,
                liveStreamPermissions,
                userConfig,
            )
        }

        /**
         * No nullness check is made here. Each per-area builder reads its part of the preset
         * directly, and any failure comes from within that builder.
         */
        internal fun getParticipantPermissionsFromV2(
            participantPreset: ParticipantPreset
        ): SelfPermissions {
            val miscellaneousPermissions = MiscellaneousPermissions.createFromV2(participantPreset)
            val host = HostPermissions.getHostPermissionsFromV2(participantPreset)
            val plugins = PluginPermissions.getPluginPermissionsFromV2(participantPreset)
            val polls = PollPermissions.getPollPermissionsFromV2(participantPreset)
            val media = MediaPermissions.getMediaPermissionsFromV2(participantPreset)
            val chat = ChatPermissions.getChatPermissionsFromV2(participantPreset)
            val privateChat = PrivateChatPermissions.getChatPermissionsFromV2(participantPreset)
            val waitingRoom = WaitingRoomPermissions.getPermissionsFromV2(participantPreset)
            val liveStreamPermissions = LiveStreamPermissions.getLiveStreamPermissionsFromV2(participantPreset)
            val chatChannelPermissions = ChatChannelPermissions.getChatChannelPermissionsFromV2(participantPreset)
            val chatMessagePermissions = ChatMessagePermissions.getChatMessagePermissionsFromV2(participantPreset)
            return SelfPermissions(
                miscellaneousPermissions,
                host,
                plugins,
                polls,
                media,
                chat,
                privateChat,
                waitingRoom,
                liveStreamPermissions,
                participantPreset.config,
                chatChannelPermissions,
                chatMessagePermissions,
            )
        }
    }
}
