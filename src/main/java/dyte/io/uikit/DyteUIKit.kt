package dyte.io.uikit

import android.content.Intent
import dyte.io.uikit.screens.DyteMeetingActivity
import dyte.io.uikit.screens.chat.participantselector.DyteParticipantSelectorPlank
import dyte.io.uikit.token.DyteDesignTokens
import io.evbenor.core.DyteMeetingBuilder
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2

/** The design tokens the kit's views style themselves with. */
var tokens: DyteDesignTokens = DyteDesignTokens()

/** Builds the UI kit for a meeting and keeps it for the kit's screens. */
object DyteUIKitBuilder {
    lateinit var dyteUIKit: DyteUIKit
        private set

    val meeting: DyteMobileClient get() = dyteUIKit.getMeeting()

    // Some screens call these as functions; the JVM names keep clear of the properties' getters.
    @JvmName("dyteUIKit")
    fun getDyteUIKit(): DyteUIKit = dyteUIKit

    @JvmName("meeting")
    fun getMeeting(): DyteMobileClient = meeting

    @JvmStatic
    fun build(info: DyteUIKitInfo): DyteUIKit {
        dyteUIKit = DyteUIKit(info)
        return dyteUIKit
    }
}

/** The UI kit for one meeting: its client, its settings and the unread marks its screens show. */
class DyteUIKit internal constructor(private val info: DyteUIKitInfo) {
    private val meeting: DyteMobileClient = DyteMeetingBuilder.build(info.activity)

    val config = DyteUIKitConfig()
    val designTokens: DyteDesignTokens get() = tokens
    val meetingScreenCallbacks = mutableListOf<DyteMeetingScreenCallback>()

    var isUnreadChatAvailable = false
    var isNewWaitlistParticipantAvailable = false
    var isNewPollAvailable = false

    /** The chat's current recipient, as last picked in the participant selector. */
    var chatTarget: DyteParticipantSelectorPlank? = null
        private set

    init {
        meeting.addChatEventsListener(object : DyteChatEventsListener {
            override fun onNewChatMessage(message: DyteChatMessage) {
                isUnreadChatAvailable = true
            }
        })
        meeting.addWaitlistEventsListener(object : DyteWaitlistEventsListener {
            override fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) {
                isNewWaitlistParticipantAvailable = true
            }
        })
        meeting.addPollEventsListener(object : DytePollEventsListener {
            override fun onNewPoll(poll: DytePollMessage) {
                isNewPollAvailable = true
            }
        })
    }

    fun getMeeting(): DyteMobileClient = meeting

    fun getMeetingInfo(): DyteMeetingInfo? = info.dyteMeetingInfo

    fun getMeetingInfoV2(): DyteMeetingInfoV2? = info.dyteMeetingInfoV2

    fun resetNewChat() {
        isUnreadChatAvailable = false
    }

    fun setChatMode(plank: DyteParticipantSelectorPlank) {
        chatTarget = plank
    }

    /** Opens the kit's meeting screen, which inits the meeting itself. */
    fun startMeeting() {
        info.activity.startActivity(Intent(info.activity, DyteMeetingActivity::class.java))
    }
}

/** Told when the meeting screen pauses, resumes and goes away. */
fun interface DyteMeetingScreenCallback {
    fun onDestroy()
    fun onPause() {}
    fun onResume() {}
}

class DyteUIKitConfig(val notificationsConfig: DyteNotificationsConfig = DyteNotificationsConfig())

/** Which meeting events the meeting screen shows as a toast. */
class DyteNotificationsConfig(
    val chatNotificationConfig: DyteNotificationConfig = DyteNotificationConfig(),
    val participantJoinConfig: DyteNotificationConfig = DyteNotificationConfig(),
    val participantLeaveConfig: DyteNotificationConfig = DyteNotificationConfig(),
    val pollNotificationConfig: DyteNotificationConfig = DyteNotificationConfig()
)

class DyteNotificationConfig(val showToast: Boolean = true)
