/*
 * Extension properties that forward to IMetaController's own methods, so each read calls the
 * getter anew and nothing is cached here; a value that changes inside the controller shows up at
 * the next read.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.DyteDesignToken

// IMetaController's getters, as the callers read them: as properties.

internal val IMetaController.peerId: String get() = getPeerId()
internal val IMetaController.roomName: String get() = getRoomName()
internal val IMetaController.authToken: String get() = getAuthToken()
internal val IMetaController.meetingId: String get() = getMeetingId()
internal val IMetaController.meetingTitle: String get() = getMeetingTitle()
internal val IMetaController.meetingStatedTimestamp: String get() = getMeetingStatedTimestamp()
internal val IMetaController.meetingType: DyteMeetingType get() = getMeetingType()
internal val IMetaController.meetingConfig: MeetingConfig get() = getMeetingConfig()
internal val IMetaController.meetingState: DyteMeetingState get() = getMeetingState()
internal val IMetaController.designToken: DyteDesignToken get() = getDesignToken()
/**
 * The only writable one: assigning roomUuid calls setRoomUuid, and reading it back calls
 * getRoomUuid.
 */
internal var IMetaController.roomUuid: String
    get() = getRoomUuid()
    set(value) = setRoomUuid(value)
