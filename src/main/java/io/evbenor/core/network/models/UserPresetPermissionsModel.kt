/*
 * Decodes a v1 preset's permission block, in which every field is optional. Produce rights, polls,
 * plugins and chat come as nested groups. waitingRoomType falls back to SKIP when the key is
 * absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * A v1 preset's permissions; an absent flag reads as not granted.
 */
@Serializable
data class UserPresetPermissionsModel(
    val viewType: String? = null,
    val canEditDisplayName: Boolean? = null,
    val canSpotLight: Boolean? = null,
    val hiddenParticipant: Boolean? = null,
    val isRecorder: Boolean? = null,
    val requestProduce: Boolean? = null,
    val produce: Produce? = null,
    val kickParticipant: Boolean? = null,
    val canDisableParticipantAudio: Boolean? = null,
    val canDisableParticipantVideo: Boolean? = null,
    val pinParticipant: Boolean? = null,
    val canRecord: Boolean? = null,
    val acceptWaitingRequests: Boolean? = null,
    val acceptPresentRequests: Boolean? = null,
    val waitingRoomType: WaitingRoomType = WaitingRoomType.SKIP,
    val polls: Polls? = null,
    val plugins: Plugins? = null,
    val chat: Chat? = null,
) {
    /**
     * audio is a bare flag, while video and screenshare are objects with their own allow flag.
     */
    @Serializable
    data class Produce(val audio: Boolean? = null, val video: Video? = null, val screenshare: Screenshare? = null)

    /**
     * quality and frameRate are kept as sent; nothing here checks their values.
     */
    @Serializable
    data class Video(val allow: Boolean? = null, val quality: String? = null, val frameRate: Int? = null)

    @Serializable
    data class Screenshare(val allow: Boolean? = null)

    /**
     * Unlike ParticipantPollsPreset, each poll flag may be missing.
     */
    @Serializable
    data class Polls(val canCreate: Boolean? = null, val canVote: Boolean? = null, val canView: Boolean? = null)

    @Serializable
    data class Plugins(val canClose: Boolean? = null, val canStart: Boolean? = null)

    /**
     * Private chat reuses ChatPrivatePermissions, which adds canReceive; public chat has no such
     * flag.
     */
    @Serializable
    data class Chat(val chatPublicProps: ChatPublicProps? = null, val chatPrivateProps: ChatPrivatePermissions? = null)

    @Serializable
    data class ChatPublicProps(val canSend: Boolean? = null, val text: Boolean? = null, val files: Boolean? = null)
}
