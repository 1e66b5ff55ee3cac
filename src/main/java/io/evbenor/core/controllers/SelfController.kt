/*
 * Manages the local participant in a meeting: it builds the self participant from
 * `participantInfo` at construction, toggles its audio, video and screen share, switches devices,
 * and reacts to server messages. Public enable and disable calls check meeting-type support, OS
 * permission, current state and preset permission, in that order. Before the room is joined they
 * only change local flags and emit events; after joining they go through `sfuUtils` and the room
 * socket. Listeners registered in `init` on both sockets call into the same disable methods, kick
 * handling and preset updates. State shared across calls is `_roomJoined`, set by `onRoomJoined`,
 * and `sfuUtils`, assigned from outside after construction.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.SelfErrorCodes
import io.evbenor.core.VideoView
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.host.IHostController
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.media.DyteUserMedia
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.media.IDyteSFUUtils
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteMediaPermission
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.info.ChatPermissions
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.observability.IDyteTracer
import io.evbenor.core.platform.IDyteMediaUtils
import io.evbenor.core.platform.IDyteVideoUtils
import io.evbenor.core.socket.RoomNodeSocketService
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketProducerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketRoomMessage
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.socketservice.SocketServiceEventListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.core.socket.socketservice.SockratesSocketService
import io.evbenor.core.utils.DyteUtils
import io.evbenor.core.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import socket.preset.UpdatePeersPresetResponse

/**
 * Extends `EventEmitter` to notify public self listeners, and implements `InternalEvents` so it
 * receives room-join and waitlist callbacks from the rest of the core.
 */
@Suppress("TooManyFunctions")
internal class SelfController(
    private val permissionController: PermissionController,
    private val internalEventsEmitter: EventEmitter<InternalEvents>,
    meetingUserPeerId: String,
    private val isHiveMeeting: Boolean,
    private val mediaSoupController: MediaSoupController?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val mediaUtils: IDyteMediaUtils?,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: IMetaController,
    hostController: IHostController,
    private val sockratesSocketService: SockratesSocketService,
    private val scope: CoroutineScope,
    private val videoUtils: IDyteVideoUtils?,
    private val eventController: EventController,
    private val tracer: IDyteTracer,
    private val screenShareMedia: DyteUserMedia?
) : EventEmitter<DyteSelfEventsListener>(), InternalEvents {
    /**
     * Alias of `selfParticipant`; the socket listeners in `init` read through it.
     */
    val self: DyteSelfParticipant
        get() = selfParticipant
    /**
     * Assigned once in `init` and never replaced, so listeners holding it see every later flag
     * change.
     */
    val selfParticipant: DyteSelfParticipant

    /**
     * The meeting type is read once at construction, and every production-support check below uses
     * this cached value.
     */
    private val meetingType = metaController.getMeetingType()

    /**
     * Routes the kick, kick-all and preset-update subscriptions to `handleSocketServiceEvent`;
     * `eventId` is not used.
     */
    private val socketServiceEventListener =
        object : SocketServiceEventListener {
            override fun onEvent(
                event: Int,
                eventId: String,
                payload: ByteArray?
            ) {
                handleSocketServiceEvent(event, payload)
            }
        }

    init {
        // Builds the self participant from participant info and passes in this controller and the
        // other controllers, so the participant can call back into them.
        val s = DyteSelfParticipant(
            meetingUserPeerId,
            participantInfo.id,
            participantInfo.name,
            participantInfo.picture,
            false,
            participantInfo.clientSpecificId,
            ParticipantFlags(false, false, false),
            participantInfo.presetInfo.name,
            this,
            participantInfo,
            participantController,
            metaController,
            hostController,
            permissionController,
        )
        // If the preset allows publishing audio or video, stage status becomes `ON_STAGE`; for
        // example, audio allowed and video not still gives `ON_STAGE`. Otherwise the status set by
        // the participant's own initialisation is kept.
        if (participantInfo.presetInfo.permissions.media.canPublishAudio || participantInfo.presetInfo.permissions.media.canPublishVideo) {
            s._stageStatus = StageStatus.ON_STAGE
        }
        // Assigned before any listener is registered, because the peer-mute handlers read
        // `self.id`.
        selfParticipant = s

        // Peer-mute events can name any peer; only one whose `peerId` equals the self id changes
        // anything. After joining, `disableAudio` sends a mute message but leaves the local flag
        // alone, so this handler is where the flag turns false when such an event arrives.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_MUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload =
                        event.payload as WebSocketPeerMuteModel
                    if (payload.peerId == self.id) {
                        self._audioEnabled = false
                        emitEvent { it.onAudioUpdate(false) }
                        participantController.onAudioUpdate(self)
                    }
                }
            },
        )
        // Counterpart of the mute handler: only a matching `peerId` sets local audio to true and
        // notifies both listeners and `participantController`.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PEER_UNMUTED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload =
                        event.payload as WebSocketPeerMuteModel
                    if (payload.peerId == self.id) {
                        self._audioEnabled = true
                        emitEvent { it.onAudioUpdate(true) }
                        participantController.onAudioUpdate(self)
                    }
                }
            },
        )
        // Acts only when `sfuUtils` is set and is the `IDyteMediaSoupUtils` variant; otherwise the
        // safe cast yields null and the event is ignored.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_PRODUCER_CLOSED,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    (sfuUtils as? IDyteMediaSoupUtils)?.handleCloseProducer(
                        (event.payload as WebSocketProducerClosedModel).id
                    )
                }
            },
        )
        // Mute-all and targeted disable both go through `disableVideo`, so the same checks apply.
        // In a meeting type without video production the `Failure` result is discarded.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_VIDEO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableVideo()
                }
            },
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_DISABLE_VIDEO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableVideo()
                }
            },
        )
        // Audio counterpart: mute-all and targeted disable both call `disableAudio`, and its
        // result is ignored.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_MUTE_ALL_AUDIO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableAudio()
                }
            },
        )
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_DISABLE_AUDIO,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    disableAudio()
                }
            },
        )
        // The outer payload must be a JSON object, since `jsonObject` throws otherwise. `type`
        // becomes null when the field is missing or not a primitive.
        roomNodeSocket.addMessageEventListener(
            InboundMeetingEventType.WEB_SOCKET_ROOM_MESSAGE,
            object : SocketMessageEventListener {
                override suspend fun onMessageEvent(event: InboundMeetingEvent) {
                    val payload =
                        event.payload as WebSocketRoomMessage
                    val message = payload.payload.jsonObject
                    val type = (message["type"] as? JsonPrimitive)?.contentOrNull
                    // Only primitive values of the inner payload are forwarded
                    val data = message["payload"]?.jsonObject?.let {
                        // Example: inner payload {"q":"x","n":2,"opts":[1]} yields a map with q
                        // and n, converted by `JsonUtils.getPrimitiveValue`, and drops opts.
                        // Primitives for which that call returns null are dropped too.
                        buildMap {
                            for (entry in it.entries) {
                                val v = entry.value
                                if (v is JsonPrimitive) {
                                    (JsonUtils.getPrimitiveValue(v))?.let { pv ->
                                        put(entry.key, pv)
                                    }
                                }
                            }
                        }
                    }
                    // No event is emitted when the inner `payload` field is absent. An empty
                    // object still emits an empty map.
                    data?.let { map ->
                        emitEvent { it.onRoomMessage(type, map) }
                    }
                }
            },
        )

        // All three subscriptions share one listener, and `handleSocketServiceEvent` tells them
        // apart by event id.
        sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.KICK.id,
            socketServiceEventListener,
        )
        sockratesSocketService.subscribe(
            SocketServiceUtils.RoomEvent.KICK_ALL.id,
            socketServiceEventListener,
        )
        sockratesSocketService.subscribe(
            SocketServiceUtils.PresetEvent.UPDATE_USER_PRESET.id,
            socketServiceEventListener,
        )
    }

    /**
     * False until `onRoomJoined`. It decides whether audio toggles stay local or go through the
     * SFU and the socket, and `enableScreenshare` requires it to be true.
     */
    internal var _roomJoined: Boolean = false

    /**
     * Calls the interface's default first, then marks the room as joined before the permission
     * warnings are emitted.
     */
    override fun onRoomJoined(webSocketJoinRoomModel: WebSocketJoinRoomModel) {
        super.onRoomJoined(webSocketJoinRoomModel)
        _roomJoined = true
        // The camera and microphone warnings are checked independently, so both can fire on the
        // same join. A warning fires only when the meeting type could produce that media.
        if (DyteUtils.getSupportsVideoProduction(meetingType) &&
            !permissionController.isPermissionGrated(PermissionType.CAMERA)
        ) {
            emitEvent { it.onMeetingRoomJoinedWithoutCameraPermission() }
        }
        if (DyteUtils.getSupportsAudioProduction(meetingType) &&
            !permissionController.isPermissionGrated(PermissionType.MICROPHONE)
        ) {
            emitEvent { it.onMeetingRoomJoinedWithoutMicPermission() }
        }
    }

    internal var screenshareInitInProgress: Boolean = false

    /**
     * Only notifies listeners; media is left as it is, ready for the meeting.
     */
    override fun onWaitlistEntryAccepted() {
        DyteLogger.info("DyteSelf::onWaitlistEntryAccepted::")
        emitEvent { it.onWaitListStatusUpdate(WaitListStatus.ACCEPTED) }
    }

    override fun onWaitlistEntryRejected() {
        DyteLogger.info("DyteSelf::onWaitlistEntryRejected::")
        // Media is disposed before listeners hear of the rejection, so handlers already see the
        // devices released.
        mediaUtils?.dispose()
        emitEvent { it.onWaitListStatusUpdate(WaitListStatus.REJECTED) }
    }

    /**
     * Turns local audio off. A meeting type without audio production gives `Failure`, and audio
     * already off gives `Success` with no side effects.
     */
    suspend fun disableAudio(): Result<Unit, DyteError> {
        DyteLogger.info("DyteSelf.disableAudio")
        tracer.startTrace("self::disableAudio")

        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.info("SelfController::disableAudio::cannot disable audio in a $meetingType")
            return Result.Failure(
                DyteError(
                    SelfErrorCodes.Audio_Prod_Not_Supported,
                    "cannot disable audio in a $meetingType"
                )
            )
        }

        if (selfParticipant.audioEnabled == false) {
            return Result.Success(Unit)
        }
        // The SFU mute runs whether or not the room is joined. It is skipped while `sfuUtils` is
        // unset.
        sfuUtils?.muteSelfAudio()

        // Before joining, nothing is sent to the server, so the local flag and events are updated
        // here directly.
        if (_roomJoined.not()) {
            selfParticipant._audioEnabled = false
            emitEvent { it.onAudioUpdate(false) }
            participantController.onAudioUpdate(selfParticipant)
        } else {
            // After joining, a non-Hive meeting sends `MUTE_SELF_AUDIO` and leaves the local flag
            // to the peer-muted listener. In a Hive meeting only the SFU mute above happens.
            if (isHiveMeeting.not()) {
                roomNodeSocket.sendMessage(
                    OutboundMeetingEventType.MUTE_SELF_AUDIO,
                    null,
                )
            }
        }
        tracer.endTrace("self::disableAudio")
        return Result.Success(Unit)
    }

    /**
     * Turns local audio on after four checks in order: production support, microphone permission,
     * already enabled (`Success`), and preset permission via `canPublishAudio`.
     */
    suspend fun enableAudio(): Result<Unit, DyteError> {
        DyteLogger.info("DyteSelf.enableAudio")
        tracer.startTrace("self::enableAudio")

        if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
            DyteLogger.info("SelfController::enableAudio::cannot enable audio in a $meetingType")
            return Result.Failure(
                DyteError(
                    SelfErrorCodes.Audio_Prod_Not_Supported,
                    "cannot enable audio in a $meetingType"
                )
            )
        }

        if (this.permissionController.isPermissionGrated(PermissionType.MICROPHONE)
                .not()
        ) {
            DyteLogger.info("DyteSelf.enableAudio::microphone permission not granted")
            return Result.Failure(
                DyteError(SelfErrorCodes.Audio_Not_Permitted, "cannot enable audio in a $meetingType")
            )
        }

        if (selfParticipant.audioEnabled == true) {
            DyteLogger.info("DyteSelf.enableAudio::already enabled")
            return Result.Success(Unit)
        }
        if (!canPublishAudio()) {
            DyteLogger.info("DyteSelf.enableAudio::audio not allowed")
            return Result.Failure(
                DyteError(SelfErrorCodes.Audio_Not_Allowed)
            )
        }

        DyteLogger.debug("DyteSelf::enableAudio::room joined ? ${_roomJoined}")

        // Unlike `disableAudio`, the SFU is touched only after joining. Before joining only the
        // flag and events change.
        if (_roomJoined.not()) {
            selfParticipant._audioEnabled = true
            emitEvent { it.onAudioUpdate(true) }
            participantController.onAudioUpdate(selfParticipant)
        } else {
            sfuUtils?.unmuteSelfAudio()
            // As with muting, a non-Hive meeting leaves the local flag to the socket's
            // peer-unmuted event rather than setting it here.
            if (isHiveMeeting.not()) {
                roomNodeSocket.sendMessage(
                    OutboundMeetingEventType.UN_MUTE_SELF_AUDIO,
                    null,

                )
            }
        }

        tracer.endTrace("self::enableAudio")
        return Result.Success(Unit)
    }

    /**
     * Null until assigned from outside. Every use in this class goes through `?.`, so SFU calls
     * made before assignment do nothing.
     */
    internal var sfuUtils: IDyteSFUUtils? = null
        set(value) {
            field = value
        }

    /**
     * Screen share needs three things: a preset screenshare permission other than `NOT_ALLOWED`, a
     * stage status other than `OFF_STAGE`, and free capacity. For example, with a max count of 1
     * and one participant already sharing, 1 < 1 is false. `userConfig` must be present, or the
     * `!!` throws.
     */
    fun canEnableScreenShare(): Boolean {
        val canEnableScreenshare = (
            selfParticipant.permissions.media.screenshare != DyteMediaPermission.NOT_ALLOWED &&
                selfParticipant.stageStatus != StageStatus.OFF_STAGE
            ) && (
            participantController.screenshareParticipants.size <
                selfParticipant.permissions.userConfig?.maxScreenShareCount!!
            )
        if (!canEnableScreenshare) {
            DyteLogger.info("DyteSelf.enableScreenshare not allowed")
        }
        return canEnableScreenshare
    }

    /**
     * Does nothing, apart from the log line, when sharing is not allowed, the room is not joined
     * or no screen share media was given. The controller passes itself so the media can report
     * back.
     */
    fun enableScreenshare() {
        DyteLogger.info("DyteSelf.enableScreenshare")
        if (canEnableScreenShare() && _roomJoined) {
            screenShareMedia?.let {
                it.initiateScreenShare(this)
            }
        }
    }

    /**
     * Has no permission or join check; it always asks the screen share media, when present, to
     * terminate.
     */
    suspend fun disableScreenshare() {
        DyteLogger.info("DyteSelf.disableScreenshare")
        tracer.startTrace("self::disableScreenshare")
        screenShareMedia?.let { it.terminateScreenShare(this) }
        tracer.endTrace("self::disableScreenshare")
    }

    /**
     * Group calls and audio rooms use the plain preset flag. Other meeting types also take stage
     * status into account through the permissions object.
     */
    fun canPublishAudio(): Boolean {
        return when (meetingType) {
            DyteMeetingType.GROUP_CALL, DyteMeetingType.AUDIO_ROOM -> {
                selfParticipant.permissions.media.canPublishAudio
            }

            else -> {
                this.selfParticipant.permissions.canPublishAudio(this.selfParticipant.stageStatus)
            }
        }
    }

    /**
     * Same split as `canPublishAudio`, for video.
     */
    fun canPublishVideo(): Boolean {
        return when (meetingType) {
            DyteMeetingType.GROUP_CALL, DyteMeetingType.AUDIO_ROOM -> {
                selfParticipant.permissions.media.canPublishVideo
            }

            else -> {
                this.selfParticipant.permissions.canPublishVideo(this.selfParticipant.stageStatus)
            }
        }
    }

    /**
     * Unlike `disableAudio`, this always updates the local flag and clears the video track,
     * whether or not the room is joined, and sends no socket message.
     */
    suspend fun disableVideo(): Result<Unit, DyteError> {
        DyteLogger.info("DyteSelf.disableVideo")
        tracer.startTrace("self::disableVideo")

        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.info("DyteSelf::disableVideo::cannot disable video in a $meetingType")
            return Result.Failure(
                DyteError(
                    SelfErrorCodes.Video_Prod_Not_Supported,
                    "cannot disable video in a $meetingType"
                )
            )
        }

        if (selfParticipant.videoEnabled == false) {
            DyteLogger.info("DyteSelf::disableVideo::video is already disabled")
            return Result.Success(Unit)
        }
        sfuUtils?.muteSelfVideo()

        selfParticipant._videoEnabled = false
        // Clearing the track together with the flag means listeners receiving
        // `onVideoUpdate(false)` find no stale track on the participant.
        selfParticipant._videoTrack = null
        emitEvent { it.onVideoUpdate(false) }
        participantController.onVideoUpdate(selfParticipant)
        tracer.endTrace("self::disableVideo")

        return Result.Success(Unit)
    }

    /**
     * Throws `IllegalStateException` when the meeting type cannot produce video or when
     * `videoUtils` is null or yields null. There is no null fallback.
     */
    val selfPreview: VideoView
        get() {
            if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
                DyteLogger.warn("SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting")
                throw IllegalStateException("SelfPreview not available in a $meetingType meeting")
            }
            return videoUtils?.getSelfPreview()
                ?: run {
                    DyteLogger.error("SelfController::getSelfPreview::videoUtils is null")
                    throw IllegalStateException("Failed to get SelfPreview")
                }
        }

    /**
     * Same order of checks as `enableAudio`: support, camera permission, already enabled, preset.
     * It has no join check, so it behaves the same before and after joining.
     */
    suspend fun enableVideo(): Result<Unit, DyteError> {
        DyteLogger.info("DyteSelf.enableVideo")
        tracer.startTrace("self::enableVideo")

        if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
            DyteLogger.info("DyteSelf::enableVideo::cannot enable video in a $meetingType")
            return Result.Failure(
                DyteError(
                    SelfErrorCodes.Video_Prod_Not_Supported,
                    "cannot enable video in a $meetingType"
                )
            )
        }

        if (this.permissionController.isPermissionGrated(PermissionType.CAMERA).not()) {
            DyteLogger.info("DyteSelf.enableVideo::camera permission not granted")
            return Result.Failure(
                DyteError(SelfErrorCodes.Video_Not_Permitted, "cannot enable video in a $meetingType")
            )
        }

        if (selfParticipant.videoEnabled == true) {
            DyteLogger.info("DyteSelf.enableVideo::already enabled")
            return Result.Success(Unit)
        }

        if (!canPublishVideo()) {
            DyteLogger.info("DyteSelf.enableVideo::not permitted")
            return Result.Failure(
                DyteError(SelfErrorCodes.Video_Not_Allowed)
            )
        }

        // The flag is set before the SFU unmute and the video resume. The track is not set here.
        selfParticipant._videoEnabled = true
        sfuUtils?.unmuteSelfVideo()
        mediaUtils?.resumeVideo()

        emitEvent { it.onVideoUpdate(true) }
        participantController.onVideoUpdate(selfParticipant)
        tracer.endTrace("self::enableVideo")

        return Result.Success(Unit)
    }

    /**
     * Unlike the video overload, this has no permission check and emits no event; it only forwards
     * the device to `mediaUtils`.
     */
    fun setDevice(dyteAudioDevice: DyteAudioDevice) {
        DyteLogger.info("DyteSelf.setDevice.audio.${dyteAudioDevice.type.displayName}")
        mediaUtils?.setAudioDevice(dyteAudioDevice)
    }

    /**
     * Throws on an unsupported meeting type or missing `mediaUtils`, whereas `selectedAudioDevice`
     * returns null in those cases.
     */
    val audioDevices: List<DyteAudioDevice>
        get() {
            if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
                DyteLogger.warn("DyteSelf::getAudioDevices::audio devices not available in a $meetingType meeting")
                throw IllegalStateException("AudioDevices not available in a $meetingType meeting")
            }
            return mediaUtils?.audioDevices ?: run {
                DyteLogger.error("DyteSelf::getAudioDevices::mediaUtils is null")
                throw IllegalStateException("Failed to get AudioDevices")
            }
        }

    /**
     * Null both for meeting types without audio production and while `mediaUtils` is unset.
     */
    val selectedAudioDevice: DyteAudioDevice?
        get() {
            if (!DyteUtils.getSupportsAudioProduction(meetingType)) {
                DyteLogger.warn("DyteSelf::getSelectedAudioDevice::audio devices not available in a $meetingType meeting")
                return null
            }
            return mediaUtils?.selectedAudioDevice
        }

    /**
     * Throws like `audioDevices`, for video.
     */
    val videoDevices: List<DyteVideoDevice>
        get() {
            if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
                DyteLogger.error("DyteSelf::getVideoDevices::video devices not available in a $meetingType meeting")
                throw IllegalStateException("Video devices not available in a $meetingType meeting")
            }
            return mediaUtils?.videoDevices ?: run {
                DyteLogger.error("DyteSelf::getVideoDevices::mediaUtils is null")
                throw IllegalStateException("Failed to get Video devices")
            }
        }

    /**
     * Ignored unless the self participant can publish video. The changed-device event reads the
     * selection after switching, so it reports what `mediaUtils` now holds.
     */
    fun setDevice(dyteVideoDevice: DyteVideoDevice) {
        if (!canPublishVideo()) {
            DyteLogger.info("DyteSelf.setDevice::not permitted")
            return
        }
        DyteLogger.info("DyteSelf.setDevice.video.${dyteVideoDevice.type.displayName}")
        mediaUtils?.setVideoDevice(dyteVideoDevice)
        emitEvent {
            it.onVideoDeviceChanged(
                selectedVideoDevice ?: run {
                    DyteVideoDevice("", VideoDeviceType.UNKNOWN)
                }
            )
        }
    }

    /**
     * Null for meeting types without video production and while `mediaUtils` is unset.
     */
    val selectedVideoDevice: DyteVideoDevice?
        get() {
            if (!DyteUtils.getSupportsVideoProduction(meetingType)) {
                DyteLogger.warn("DyteSelf::getSelectedVideoDevice::video devices not available in a $meetingType meeting")
                return null
            }
            return mediaUtils?.selectedVideoDevice
        }

    // Every self event is followed by an onUpdate with the current self participant
    override fun emitEvent(event: (listener: DyteSelfEventsListener) -> Unit) {
        // Each call therefore delivers two callbacks. For example, `disableVideo` gives
        // `onVideoUpdate(false)` and then `onUpdate(self)`.
        super.emitEvent(event)
        super.emitEvent { it.onUpdate(selfParticipant) }
    }

    /**
     * Kick events start a coroutine because `onRemovedFromMeeting` suspends; the handler returns
     * at once, and the removal finishes later on `scope`.
     */
    private fun handleSocketServiceEvent(
        event: Int,
        payload: ByteArray?
    ) {
        if (event == SocketServiceUtils.RoomEvent.KICK.id) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::self kicked", mapOf("id" to selfParticipant.id))
            scope.launch {
                mediaUtils?.dispose()
                onRemovedFromMeeting()
            }
            return
        }
        if (event == SocketServiceUtils.RoomEvent.KICK_ALL.id) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::KICK ALL,meeting ended")
            scope.launch {
                mediaUtils?.dispose()
                // Passing true makes removal end the meeting for this client instead of reporting
                // a personal removal.
                onRemovedFromMeeting(true)
            }
            return
        }
        if (event == SocketServiceUtils.PresetEvent.UPDATE_USER_PRESET.id) {
            DyteLogger.info("SelfController::handleSocketServiceEvent::preset updated")
            // The bytes are decoded with the protobuf message's `ADAPTER`. Only updates whose
            // `user_ids` equals the self `userId` are applied.
            payload?.let { byteArray ->
                val event = UpdatePeersPresetResponse.ADAPTER.decode(byteArray)
                val updatePresetResponse = event.update_peers_presets
                updatePresetResponse.forEach { update ->
                    if (update.user_ids == selfParticipant.userId) {
                        DyteLogger.info("SelfController::handleSocketServiceEvent::preset update for self")
                        when (val patch = update.patch) {
                            null -> DyteLogger.info("SelfController::handleSocketServiceEvent::null patch update for self")
                            else -> {
                                DyteLogger.info("SelfController::handleSocketServiceEvent::chat patch:: $patch")
                                // Only the public chat part of a patch is applied; other parts of
                                // the patch are logged and ignored.
                                val public = patch.chat?.public_
                                if (public == null) {
                                    DyteLogger.info("SelfController::handleSocketServiceEvent::something is null for public chat patch")
                                } else {
                                    // Missing fields become false. For example, `can_send` true
                                    // with `text` and `files` unset gives ChatPermissions(true,
                                    // false, false).
                                    val canSend = public.can_send ?: false
                                    val text = public.text ?: false
                                    val files = public.files ?: false
                                    val changedPermissions =
                                        ChatPermissions(
                                            canSend,
                                            text,
                                            files
                                        )
                                    // The rest of the permissions object is kept by `copy`, and
                                    // listeners get the updated permissions followed by
                                    // `onUpdate`.
                                    selfParticipant.updatePermissions(selfParticipant.permissions.copy(chat = changedPermissions))
                                    emitEvent {
                                        it.onPermissionsUpdated(selfParticipant.permissions)
                                    }
                                }
                            }
                        }
                    }
                }
            } ?: DyteLogger.info("SelfController::handleSocketServiceEvent::null payload for preset update")
        }
    }

    /**
     * Disconnects media through internal events first, then the room socket and then the
     * subscription socket. Only after that does it report the meeting ended (kick-all) or a
     * personal removal.
     */
    suspend fun onRemovedFromMeeting(isKickAll: Boolean = false) {
        DyteLogger.info("self::removed from meeting::isKickAll ? ${isKickAll}")
        internalEventsEmitter.emitEvent { it.disconnectMedia() }
        roomNodeSocket.disconnect()
        sockratesSocketService.disconnect()
        if (isKickAll) {
            // The meeting-ended event goes through `eventController`, not this emitter, so self
            // listeners get no `onRemovedFromMeeting` in that case.
            eventController.triggerEvent(DyteEventType.OnMeetingEnded)
        } else {
            emitEvent { it.onRemovedFromMeeting() }
        }
    }
}
