package io.evbenor.core

import android.net.Uri
import com.jalteno.stubmeeting.MeetingStandIn
import com.jalteno.stubmeeting.Preset
import io.evbenor.core.controllers.StageStatus
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DytePollMessage
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DytePollEventsListener
import io.evbenor.core.listeners.DyteStageEventListener
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.spotlight.ActiveTab
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The video SDK's jobs in a hive meeting (socket service and Hive SFU), against the meeting stand-in. */
@RunWith(RobolectricTestRunner::class)
class HiveMeetingJobsTest {
    @Test
    fun initJoinAndMediaBothWaysInAHiveMeeting() {
        val (first, second) = twoJoined()
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        // Video counts as received once the remote participant object holds a track, and audio
        // once its audioEnabled is true, on both sides.
        await("video both ways") { bayoSeen.videoTrack != null && adaSeen.videoTrack != null }
        await("audio both ways") { bayoSeen.audioEnabled && adaSeen.audioEnabled }
        release(first, second)
    }

    @Test
    fun aScreenShareReachesTheOthersBesideTheCameraAndEnds() {
        val (first, second) = twoJoined()
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        await("Ada sees Bayo's camera") { bayoSeen.videoTrack != null }
        // The camera track is kept for later comparison. The share must arrive as a different
        // track object, and once the share ends the camera track must be the same object again.
        val camera = bayoSeen.videoTrack
        val events = first.participantEvents()
        second.shareScreen()
        await("Ada sees Bayo's screen") {
            "screen Bayo" in events && first.participants.screenShares.any { it.name == "Bayo" && it.screenShareTrack != null }
        }
        assertNotSame(camera, bayoSeen.screenShareTrack)
        second.localUser.disableScreenshare()
        await("Ada sees the share end") { "screen ended Bayo" in events && first.participants.screenShares.isEmpty() }
        assertTrue(bayoSeen.videoEnabled)
        assertSame(camera, bayoSeen.videoTrack)
        // The filter keeps screen events and any event whose text contains "false". The equality
        // therefore shows exactly one start and one end of the share, and no such "false" event.
        assertEquals(listOf("screen Bayo", "screen ended Bayo"), events.filter { "screen" in it || "false" in it })
        release(first, second)
    }

    @Test
    fun chatOverTheSocketServiceToAllToOnePeerWithUploadsAndHistory() {
        val (first, second, meeting) = twoJoinedIn()
        val heard = CopyOnWriteArrayList<DyteChatMessage>()
        second.addChatEventsListener(object : DyteChatEventsListener {
            override fun onNewChatMessage(message: DyteChatMessage) {
                heard += message
            }
        })
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        assertNull(first.chat.sendTextMessage("Hello all"))
        // Passing a list of recipient userIds makes this message private; the first message, sent
        // with no list, goes to everyone.
        assertNull(first.chat.sendTextMessage("For Bayo only", listOf(bayoSeen.userId)))
        val dir = createTempDirectory("hive-chat").toFile()
        val image = File(dir, "scan.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)) }
        val report = File(dir, "report.txt").apply { writeText("Blood pressure 120/80") }
        val results = CopyOnWriteArrayList<DyteError?>()
        // Upload results arrive through callbacks, so both are collected and awaited before the
        // test checks that neither reported an error.
        first.chat.sendImageMessage(Uri.fromFile(image)) { results += it }
        first.chat.sendFileMessage(Uri.fromFile(report)) { results += it }
        await("both uploads answered") { results.size == 2 }
        assertEquals(listOf(null, null), results.toList())
        // The four messages are the public text, the private text, the image and the file.
        await("Bayo hears four messages") { heard.size == 4 }
        assertEquals(listOf("Hello all"), second.chat.getMessages().filterIsInstance<DyteTextMessage>().map { it.message })
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        // The private text is found in the private chat with its sender, while getMessages holds
        // only the public text.
        assertEquals(listOf("For Bayo only"), second.chat.getPrivateChatMessages(adaSeen).filterIsInstance<DyteTextMessage>().map { it.message })
        val imageSeen = heard.filterIsInstance<DyteImageMessage>().single()
        // The image is downloaded through its link and compared byte for byte with the file that
        // was sent, which shows the upload kept the content unchanged.
        assertArrayEquals(image.readBytes(), URL(imageSeen.link).readBytes())
        val fileSeen = heard.filterIsInstance<DyteFileMessage>().single()
        assertEquals("report.txt" to report.length(), fileSeen.name to fileSeen.size)
        assertEquals(report.readText(), URL(fileSeen.link).readText())

        val third = joined(standIn.addParticipant(meeting.id, "Chidi", "host").token)
        // The later joiner gets history: three public messages (text, image and file), and no
        // private message, since none was sent to it.
        await("Chidi has the history") { third.chat.getMessages().size == 3 }
        assertEquals(setOf(DyteTextMessage::class, DyteImageMessage::class, DyteFileMessage::class), third.chat.getMessages().map { it::class }.toSet())
        assertEquals(emptyList<DyteChatMessage>(), third.chat.getPrivateChatMessages())
        release(first, second, third)
    }

    @Test
    fun pollCreatedVotedOnAndSeenOnBothSides() {
        val (first, second) = twoJoined()
        val newPolls = CopyOnWriteArrayList<DytePollMessage>()
        second.addPollEventsListener(object : DytePollEventsListener {
            override fun onNewPoll(poll: DytePollMessage) {
                newPolls += poll
            }
        })
        first.polls.create("Which day suits the follow-up?", listOf("Monday", "Friday"), false, false)
        await("Bayo gets the poll") { newPolls.isNotEmpty() }
        val poll = newPolls.single()
        assertEquals(listOf("Monday", "Friday"), poll.options.map { it.text })
        // Votes for the option at index 1. Both clients must then show counts of 0 and 1, the
        // voter's name on that option, and the voter's userId in voted.
        second.polls.vote(poll, poll.options[1])
        for (client in listOf(first, second)) {
            // singleOrNull and the safe calls keep the condition false, rather than throwing,
            // while the poll or its count has not yet arrived.
            await("the vote seen") { client.polls.polls.singleOrNull()?.options?.get(1)?.count == 1 }
            val counted = client.polls.polls.single()
            assertEquals(listOf(0, 1), counted.options.map { it.count })
            assertEquals(listOf("Bayo"), counted.options[1].votes.map { it.name })
            assertEquals(listOf(second.localUser.userId), counted.voted)
        }
        release(first, second)
    }

    @Test
    fun webinarStageRequestDenyGrantJoinLeaveAndKick() {
        // The viewer preset sets audio, video and stage access to CAN_REQUEST, and the viewer
        // starts OFF_STAGE before asking for access through requestAccess.
        val meeting = standIn.createMeeting(
            "Webinar", true,
            listOf(Preset.host("host", "WEBINAR"), Preset("viewer", "WEBINAR", audio = "CAN_REQUEST", video = "CAN_REQUEST", stageAccess = "CAN_REQUEST")),
        )
        val host = joined(standIn.addParticipant(meeting.id, "Ada", "host").token)
        val requests = CopyOnWriteArrayList<String>()
        val presenting = CopyOnWriteArrayList<String>()
        host.addStageEventsListener(object : DyteStageEventListener {
            override fun onPresentRequestAdded(participant: DyteJoinedMeetingParticipant) {
                requests += participant.name
            }

            override fun onParticipantStartedPresenting(participant: DyteJoinedMeetingParticipant) {
                presenting += "on:${participant.name}"
            }

            override fun onParticipantStoppedPresenting(participant: DyteJoinedMeetingParticipant) {
                presenting += "off:${participant.name}"
            }
        })
        val viewer = joined(standIn.addParticipant(meeting.id, "Bayo", "viewer").token)
        // The listener is added after the viewer joins, so it records only changes caused by later
        // stage actions. Three requests, a deny, two grants, two joins, a leave and a kick give
        // the ten entries checked at the end.
        val statuses = CopyOnWriteArrayList<StageStatus>()
        viewer.addStageEventsListener(object : DyteStageEventListener {
            override fun onStageStatusUpdated(stageStatus: StageStatus) {
                statuses += stageStatus
            }
        })
        await("host sees Bayo") { host.participants.joined.any { it.name == "Bayo" } }
        val bayo = host.participants.joined.first { it.name == "Bayo" }
        assertEquals(StageStatus.OFF_STAGE, viewer.stage.stageStatus)

        viewer.stage.requestAccess()
        await("the request reaches the host") { requests.size == 1 && host.stage.accessRequests.any { it.name == "Bayo" } }
        host.stage.denyAccess(bayo.id)
        // After the deny there are exactly two updates: REQUESTED_TO_JOIN_STAGE from the request,
        // then OFF_STAGE.
        await("denied") { statuses.takeLast(1) == listOf(StageStatus.OFF_STAGE) && statuses.size == 2 }

        viewer.stage.requestAccess()
        await("the second request reaches the host") { requests.size == 2 }
        host.stage.grantAccess(bayo.id)
        await("granted") { viewer.stage.stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE }
        viewer.stage.join()
        // The presenting list must hold exactly one entry at this point, so the join fired a
        // single start event.
        await("Bayo presents") { presenting == listOf("on:Bayo") && bayo.stageStatus == StageStatus.ON_STAGE }
        viewer.localUser.enableVideo()
        await("Bayo's video reaches the host") { bayo.videoTrack != null }
        viewer.stage.leave()
        await("Bayo left the stage") { presenting == listOf("on:Bayo", "off:Bayo") && viewer.stage.stageStatus == StageStatus.OFF_STAGE }

        viewer.stage.requestAccess()
        await("the third request reaches the host") { requests.size == 3 }
        host.stage.grantAccess(bayo.id)
        await("granted again") { viewer.stage.stageStatus == StageStatus.ACCEPTED_TO_JOIN_STAGE }
        viewer.stage.join()
        await("Bayo presents again") { bayo.stageStatus == StageStatus.ON_STAGE }
        host.stage.kick(bayo.id)
        // Waiting until there are ten entries makes sure the kick's OFF_STAGE has been recorded
        // before the full sequence is compared.
        await("Bayo kicked from the stage") { statuses.size == 10 && bayo.stageStatus == StageStatus.OFF_STAGE }
        assertEquals(
            listOf(StageStatus.REQUESTED_TO_JOIN_STAGE, StageStatus.OFF_STAGE, StageStatus.REQUESTED_TO_JOIN_STAGE,
                StageStatus.ACCEPTED_TO_JOIN_STAGE, StageStatus.ON_STAGE, StageStatus.OFF_STAGE, StageStatus.REQUESTED_TO_JOIN_STAGE,
                StageStatus.ACCEPTED_TO_JOIN_STAGE, StageStatus.ON_STAGE, StageStatus.OFF_STAGE),
            statuses.toList(),
        )
        release(host, viewer)
    }

    @Test
    fun spotlitTabReachesTheOthersAndALateJoiner() {
        val (first, second, meeting) = twoJoinedIn()
        val tabs = CopyOnWriteArrayList<ActiveTab>()
        second.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onActiveTabUpdate(activeTab: ActiveTab) {
                tabs += activeTab
            }
        })
        first.meta.syncTab("plugin-whiteboard", ActiveTabType.PLUGIN)
        await("Bayo gets the tab") { tabs.isNotEmpty() }
        // The second client's ActiveTab carries the tab id, the PLUGIN type and the userId of the
        // client that synced it.
        assertEquals(ActiveTab("plugin-whiteboard", ActiveTabType.PLUGIN, first.localUser.userId), tabs.single())
        val third = joined(standIn.addParticipant(meeting.id, "Chidi", "host").token)
        // The late joiner has no listener, so its tab is read through getSelfActiveTab once it has
        // received the value after joining.
        await("Chidi gets the tab from Ada") { third.meta.getSelfActiveTab()?.id == "plugin-whiteboard" }
        release(first, second, third)
    }

    @Test
    fun aDroppedSocketServiceConnectionComesBackUnderANewPeerId() {
        val (first, second, meeting) = twoJoinedIn()
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        await("each gets the other's media") { bayoSeen.videoTrack != null && adaSeen.videoTrack != null && adaSeen.audioEnabled }
        // The old peer id and track are kept so that reconnection shows as a different id and a
        // different track object.
        val (oldPeerId, oldTrack) = first.localUser.id to bayoSeen.videoTrack
        standIn.dropSocket(oldPeerId)
        await("Ada receives Bayo again, on a new track") { bayoSeen.videoTrack.let { it != null && it !== oldTrack } }
        assertNotEquals(oldPeerId, first.localUser.id)
        // The first client's local audio and video are still enabled after it comes back.
        assertTrue(first.localUser.audioEnabled && first.localUser.videoEnabled)
        // A client that joins after the reconnect must see the new peer id, as the client that was
        // already present does.
        val third = joined(standIn.addParticipant(meeting.id, "Chidi", "host").token)
        for (other in listOf(second, third)) {
            await("${other.localUser.name} receives Ada under her new peer id") {
                other.participants.joined.any { it.id == first.localUser.id && it.videoTrack != null && it.videoEnabled && it.audioEnabled }
            }
        }
        // The listeners are added only now, so the checks cover messages sent after the
        // reconnection.
        val heardByAda = textsHeardBy(first)
        val heardByBayo = textsHeardBy(second)
        assertNull(first.chat.sendTextMessage("Back again"))
        assertNull(second.chat.sendTextMessage("Welcome back"))
        await("each hears the other") { "Back again" in heardByBayo && "Welcome back" in heardByAda }
        // The second client lists the first only once, so the old peer id did not stay behind as
        // an extra participant.
        assertEquals(1, second.participants.joined.count { it.name == "Ada" })
        release(first, second, third)
    }

    /**
     * Collects the text of every chat message the client receives after registration. Each message
     * is cast to DyteTextMessage, so any other message type would throw inside the listener.
     */
    private fun textsHeardBy(client: DyteMobileClient) = CopyOnWriteArrayList<String>().also { heard ->
        client.addChatEventsListener(object : DyteChatEventsListener {
            override fun onNewChatMessage(message: DyteChatMessage) {
                heard += (message as DyteTextMessage).message
            }
        })
    }

    /**
     * Drops the meeting, for tests that need only the two clients.
     */
    private fun twoJoined(): Pair<DyteMobileClient, DyteMobileClient> = twoJoinedIn().let { it.first to it.second }

    /** Ada and Bayo, hosts both, in a new hive meeting, each seeing the other. */
    private fun twoJoinedIn(): Triple<DyteMobileClient, DyteMobileClient, com.jalteno.stubmeeting.Meeting> {
        // The meeting defines the single preset built by Preset.host("host"), and both
        // participants are added under the name "host".
        val meeting = standIn.createMeeting("Ward", true, listOf(Preset.host("host")))
        val first = joined(standIn.addParticipant(meeting.id, "Ada", "host").token)
        val second = joined(standIn.addParticipant(meeting.id, "Bayo", "host").token)
        await("each sees the other") { first.participants.joined.any { it.name == "Bayo" } && second.participants.joined.any { it.name == "Ada" } }
        return Triple(first, second, meeting)
    }

    companion object {
        private lateinit var standIn: MeetingStandIn

        @BeforeClass @JvmStatic
        fun start() {
            standIn = MeetingStandIn().start()
        }

        @AfterClass @JvmStatic
        fun stop() = standIn.close()
    }
}
