/*
 * Declares read access to the meeting's and self's identity, token, type and configuration. It
 * also declares setters for the values set after creation: title, start timestamp, participant
 * info, room UUID, hive flag and design token.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.ParticipantInfo

internal interface IMetaController {
    fun getMeetingState(): DyteMeetingState
    fun getDisplayName(): String
    fun getRoomName(): String
    fun getAuthToken(): String
    fun getPeerId(): String
    fun getOrgId(): String
    fun getMeetingTitle(): String
    fun getMeetingStatedTimestamp(): String
    fun setMeetingTitle(title: String)
    fun setMeetingStartedTimestamp(timestamp: String)
    fun getMeetingId(): String
    fun isV2AuthToken(): Boolean
    fun setParticipantInfo(participantInfo: ParticipantInfo)
    fun isWebinar(): Boolean
    fun isGroupCall(): Boolean
    fun getMeetingConfig(): MeetingConfig
    fun setRoomUuid(roomUuid: String)
    fun getRoomUuid(): String
    /**
     * The container holds both a mediasoup controller and a nullable hive controller; this flag
     * records which engine the meeting runs.
     */
    fun getIsHive(): Boolean
    fun setIsHive(isHive: Boolean)
    fun getMeetingType(): DyteMeetingType
    fun getDesignToken(): DyteDesignToken
    fun setDesignToken(designToken: DyteDesignToken)
    fun refreshPeerId(): String
    fun syncTab(id: String, tabType: ActiveTabType)
}
