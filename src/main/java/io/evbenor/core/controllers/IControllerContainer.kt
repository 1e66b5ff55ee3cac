/*
 * Exposes the meeting's controllers, sockets, SFU utilities, API client, event emitter and feature
 * flags as read-only properties. Each controller reaches the others through the container instead
 * of holding them itself.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteRoomParticipants
import io.evbenor.core.network.IApiClient
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.plugins.PluginsController
import io.evbenor.core.socket.ISocketMessageResponseParser
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.socketservice.SockratesSocketService

/**
 * How the meeting's parts reach one another. Controller is the one implementation; it builds every
 * part and hands itself to them.
 */
internal interface IControllerContainer {
    val selfController: SelfController
    val metaController: IMetaController
    val participantController: ParticipantController
    val platformUtilsProvider: IDytePlatformUtilsProvider
    val roomNodeSocketService: RoomNodeSocketService
    val sockratesSocketService: SockratesSocketService
    val permissionController: PermissionController
    val mediaSoupController: MediaSoupController
    val liveStreamController: LiveStreamController
    val apiClient: IApiClient
    val socketMessageResponseParser: ISocketMessageResponseParser
    /**
     * One object serves both engines: HiveController casts it to DyteHive and MediaSoupController
     * to IDyteMediaSoupUtils, so either cast throws if the other engine's object is in place.
     */
    val sfuUtils: IDyteSFUUtils
    /**
     * Nullable and typed as HiveController.
     */
    val roomNodeController: HiveController?
    val pluginsController: PluginsController
    val participants: DyteRoomParticipants
    val internalEventEmitter: EventEmitter<InternalEvents>
    val eventController: EventController
    /**
     * Every key read through it currently returns "".
     */
    val featureFlagService: FeatureFlagService
}
