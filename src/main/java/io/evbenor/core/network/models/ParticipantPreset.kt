/*
 * Describes the v2 preset tree: a name, the layout config, the permissions and the UI design
 * tokens, each as its own serializable class. Unlike the v1 models, most fields here have no
 * default, so a reply that lacks one fails to decode. The only optional fields are canSpotlight,
 * isRecorder, stageEnabled and stageAccess in the permissions, which decode as null when absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * A v2 participant preset, as the participant-details route returns it.
 */
@Serializable
data class ParticipantPreset(
    val name: String,
    val config: ParticipantPresetConfig,
    val permissions: ParticipantPermissionsPreset,
    val ui: ParticipantUiPreset,
)

/**
 * recorderType, waitingRoomType and stageAccess stay plain strings here. The v1 model decodes its
 * waiting-room type as the WaitingRoomType enum instead.
 */
@Serializable
data class ParticipantPermissionsPreset(
    val acceptWaitingRequests: Boolean,
    val canAcceptProductionRequests: Boolean,
    val canLiveStream: Boolean,
    val canRecord: Boolean,
    val canEditDisplayName: Boolean,
    val canSpotlight: Boolean? = null,
    val disableParticipantAudio: Boolean,
    val disableParticipantVideo: Boolean,
    val kickParticipant: Boolean,
    val pinParticipant: Boolean,
    val hiddenParticipant: Boolean,
    val isRecorder: Boolean? = null,
    val recorderType: String,
    val stageEnabled: Boolean? = null,
    val stageAccess: String? = null,
    val waitingRoomType: String,
    val chat: ParticipantChatPreset,
    val media: ParticipantMediaPreset,
    val polls: ParticipantPollsPreset,
    val plugins: ParticipantPluginsPreset,
)

/**
 * All three poll flags are required in v2.
 */
@Serializable
data class ParticipantPollsPreset(
    val canCreate: Boolean,
    val canVote: Boolean,
    val canView: Boolean,
)

@Serializable
data class ParticipantPluginsPreset(
    val canClose: Boolean,
    val canStart: Boolean,
)

@Serializable
data class ParticipantUiPreset(val designTokens: ParticipantDesignTokens)

/**
 * borderRadius and borderWidth decode from the enum constant names, such as ROUNDED or THIN.
 */
@Serializable
data class ParticipantDesignTokens(
    val borderRadius: BorderRadiusType,
    val borderWidth: BorderWidthType,
    val colors: UserPresetDesignColors,
)
