/*
 * Keeps one meeting's metadata: the token-decoded meeting id, participant info, room uuid, design
 * token, hive flag and local peer id. It also turns spotlight active-tab changes into events. Call
 * init() first to fill meetingId and isV2Meeting. Several getters read lateinit or nullable fields
 * and throw if their setter has not run yet. setSpotlightController starts a flow collection in
 * scope that routes each tab change through handleActiveTabUpdate.
 */
package io.evbenor.core.controllers

import io.evbenor.core.Utils
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteMeetingState
import io.evbenor.core.models.DyteMeetingType
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.spotlight.ActiveTab
import io.evbenor.core.spotlight.SpotlightController
import io.evbenor.core.utils.PeerIdGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class MetaController(
    private val meetingInfo: MeetingInfo,
    private val controllerContainer: IControllerContainer,
    private val peerIdGenerator: PeerIdGenerator,
    private val scope: CoroutineScope
) : IMetaController {

    private lateinit var designToken: DyteDesignToken

    /**
     * Reading participantInfo, roomUuid or designToken before its setter runs throws
     * UninitializedPropertyAccessException; getDisplayName, isWebinar, isGroupCall and
     * getMeetingType all depend on setParticipantInfo.
     */
    private lateinit var participantInfo: ParticipantInfo
    private lateinit var roomUuid: String
    private var spotlightController: SpotlightController? = null
    /**
     * Stays null until setIsHive runs; until then getIsHive throws a NullPointerException through
     * the !! operator.
     */
    private var useHive: Boolean? = null

    internal var _meetingState: DyteMeetingState = DyteMeetingState.NotInitialised
    /**
     * Set once when the object is built; only refreshPeerId replaces it, and getPeerId returns
     * whichever value is current.
     */
    private var meetingUserPeerId = peerIdGenerator.generate()


    override fun getMeetingState() = _meetingState


    /**
     * Null when no spotlight controller has been set or its flow currently holds null.
     */
    internal val selfActiveTab: ActiveTab?
        get() {
            return spotlightController?.spotlitActiveTab?.value
        }


    fun init() {
        meetingInfo.meetingId = Utils.decodeAuthToken(meetingInfo.authToken)
        // A non-null result from decoding the auth token marks the meeting as v2.
        meetingInfo.isV2Meeting = meetingInfo.meetingId != null
    }

    fun setSpotlightController(spotlightController: SpotlightController) {
        this.spotlightController = spotlightController
        // init runs before the subscription, and the Job returned by launchIn is not kept, so the
        // collection stops only when scope is cancelled.
        this.spotlightController?.init()
        this.spotlightController?.spotlitActiveTab?.onEach { activeTab ->
            handleActiveTabUpdate(activeTab)
        }?.launchIn(scope)
    }


    override fun getDisplayName(): String = participantInfo.name
    override fun getRoomName() = meetingInfo.roomName
    override fun getAuthToken() = meetingInfo.authToken
    override fun getPeerId() = meetingUserPeerId

    /**
     * Guards the lateinit field so this getter returns "" before setParticipantInfo, while
     * getDisplayName would throw in the same state.
     */
    override fun getOrgId() = if (this::participantInfo.isInitialized) {
        participantInfo.organizationId
    } else {
        ""
    }

    /**
     * A null title or start time reads as "", so callers never receive null.
     */
    override fun getMeetingTitle(): String = meetingInfo.meetingTitle ?: ""

    override fun getMeetingStatedTimestamp(): String = meetingInfo.meetingStartedAt ?: ""

    override fun setMeetingTitle(title: String) {
        meetingInfo.meetingTitle = title
    }

    override fun setMeetingStartedTimestamp(timestamp: String) {
        this.meetingInfo.meetingStartedAt = timestamp
    }

    override fun getMeetingId() = meetingInfo.roomName

    override fun isV2AuthToken() = meetingInfo.isV2Meeting

    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo
    }

    override fun isWebinar(): Boolean {
        // Exact, case-sensitive match on the preset's viewType; any other value makes both
        // isWebinar and isGroupCall false.
        return participantInfo.presetInfo.config.viewType == "WEBINAR"
    }

    override fun isGroupCall(): Boolean {
        return participantInfo.presetInfo.config.viewType == "GROUP_CALL"
    }

    override fun getMeetingConfig(): MeetingConfig = meetingInfo.config

    override fun setRoomUuid(roomUuid: String) {
        this.roomUuid = roomUuid
    }

    override fun getRoomUuid(): String {
        return roomUuid
    }

    override fun getIsHive() = useHive!!
    override fun setIsHive(isHive: Boolean) {
        this.useHive = isHive
    }

    override fun getMeetingType(): DyteMeetingType {
        return DyteMeetingType.fromViewTypeString(participantInfo.presetInfo.config.viewType)
    }

    override fun getDesignToken(): DyteDesignToken {
        return designToken
    }

    override fun setDesignToken(designToken: DyteDesignToken) {
        this.designToken = designToken
    }

    override fun refreshPeerId(): String {
        this.meetingUserPeerId = peerIdGenerator.generate()
        return this.meetingUserPeerId
    }

    override fun syncTab(id: String, tabType: ActiveTabType) {
        DyteLogger.info("DyteMeta::syncTab::$id for ${tabType::class.simpleName}")
        // The spotlight call runs in a new coroutine, so syncTab returns before the tab changes,
        // and nothing happens when no spotlight controller is set.
        scope.launch {
            spotlightController?.spotlightActiveTab(id, tabType)
        }
    }

    // Tab updates are only forwarded once the local user has joined the room
    private fun handleActiveTabUpdate(activeTab: ActiveTab?) {
        // Null tabs are dropped, and a tab that arrives before the join is discarded rather than
        // queued for later.
        if (activeTab != null && controllerContainer.selfController.self.roomJoined) {
            controllerContainer.eventController.triggerEvent(DyteEventType.OnActiveTabUpdate(activeTab))
        }
    }
}
