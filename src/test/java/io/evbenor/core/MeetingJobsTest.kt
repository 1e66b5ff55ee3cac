package io.evbenor.core

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import com.jalteno.stubmeeting.MeetingStandIn
import com.jalteno.stubmeeting.Preset
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.feat.DyteChatMessage
import io.evbenor.core.feat.DyteFileMessage
import io.evbenor.core.feat.DyteImageMessage
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.feat.DyteTextMessage
import io.evbenor.core.feat.DyteWaitlistedParticipant
import io.evbenor.core.feat.LivestreamState
import io.evbenor.core.listeners.DyteChatEventsListener
import io.evbenor.core.listeners.DyteLiveStreamEventsListener
import io.evbenor.core.listeners.DyteMeetingRoomEventsListener
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.listeners.DyteRecordingEventsListener
import io.evbenor.core.listeners.DyteSelfEventsListener
import io.evbenor.core.listeners.DyteWaitlistEventsListener
import io.evbenor.core.models.ActiveTabType
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.models.WaitListStatus
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The video SDK's jobs in a room-node meeting, through DyteMeetingBuilder's client, against the meeting stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    @Test
    fun initJoinAndMediaBothWaysInARoomNodeMeeting() {
        // Built by hand, not through tokens(), because both participant objects are needed here,
        // not just their tokens.
        val meeting = standIn.createMeeting("Clinic", false, listOf(Preset.host("host")))
        val ada = standIn.addParticipant(meeting.id, "Ada", "host")
        val bayo = standIn.addParticipant(meeting.id, "Bayo", "host")
        // joined() returns only after init and join have both called back, so Ada is already in
        // the room when her listener is added and does not hear her own join.
        val first = joined(ada.token)
        val seen = CopyOnWriteArrayList<String>()
        first.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {
                // Appended from the SDK's callback and read by the await below, which is why the
                // list is a CopyOnWriteArrayList.
                seen += participant.name
            }
        })
        val second = joined(bayo.token)
        // This wait must come first: the lookups below use first{}, which throws
        // NoSuchElementException if Bayo is not yet in Ada's joined list.
        await("Ada sees Bayo") { "Bayo" in seen }
        // Each side's view of the other is captured once and then polled, so the checks rely on
        // the same participant object having its tracks and flags filled in later.
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        // Tracks arrive after join, so this waits until each side holds the other's video track.
        await("video both ways") { bayoSeen.videoTrack != null && adaSeen.videoTrack != null }
        await("Bayo's audio at Ada") { bayoSeen.audioEnabled }
        release(first, second)
    }

    @Test
    fun aTokenTheStandInDidNotHandOutFailsInitWithItsMessage() {
        val token = tokens("Ada").single()
        val client = client()
        val error = client.initWith(token.substringBeforeLast('.') + ".forged")
        // The assertion message is the error's own text, so a failure shows what init said.
        // orEmpty makes a null error fail the assertion instead of throwing.
        assertTrue(error?.message, error?.message.orEmpty().contains("did not hand it out"))
        // Released even though init failed.
        release(client)
    }

    @Test
    fun theOtherSideSeesAJoinThePinAndALeave() {
        val (ada, bayo) = tokens("Ada", "Bayo")
        val first = joined(ada)
        // Registered before Bayo joins, so "join Bayo" is recorded.
        val events = first.participantEvents()
        val second = joined(bayo)
        await("Ada sees Bayo join") { "join Bayo" in events }
        // The pin is asked for on Ada's copy of Bayo. The wait below requires both clients to
        // report Bayo as pinned, so the pin must travel through the room and not stay local to
        // Ada.
        first.participants.joined.first { it.name == "Bayo" }.pin()
        await("both see Bayo pinned") {
            first.participants.pinned?.name == "Bayo" && second.participants.pinned?.name == "Bayo" && "pin Bayo" in events
        }
        // Releasing only Bayo is the leave that Ada must then hear.
        release(second)
        await("Ada sees Bayo leave") { "leave Bayo" in events }
        release(first)
    }

    @Test
    fun theHostsKickRemovesTheKickedAndTheOthersSeeItLeave() {
        val (ada, bayo, cato) = tokens("Ada", "Bayo", "Cato")
        val host = joined(ada)
        val other = joined(bayo)
        // Bayo is the bystander whose listener must hear Cato leave.
        val events = other.participantEvents()
        val kicked = joined(cato)
        // Cato's own listener records "removed" when the room takes him out.
        val selfEvents = kicked.selfEvents()
        // Waits until Cato's video reaches Ada, so Cato is fully present at Ada's side before she
        // kicks him.
        await("Ada sees Cato's video") { host.participants.joined.any { it.name == "Cato" && it.videoTrack != null } }
        host.participants.joined.first { it.name == "Cato" }.kick()
        await("Cato is removed and Bayo sees Cato leave") { "removed" in selfEvents && "leave Cato" in events }
        // The kicked client is released too, so it does not try to come back.
        release(host, other, kicked)
    }

    @Test
    fun audioAndVideoOffAndOnAreSeenByTheOtherSide() {
        val (ada, bayo) = tokens("Ada", "Bayo")
        val first = joined(ada)
        val events = first.participantEvents()
        val second = joined(bayo)
        // Waits for both of Bayo's media to be on at Ada before turning them off, so the off
        // updates are real changes.
        await("Bayo's media reaches Ada") { first.participants.joined.any { it.name == "Bayo" && it.audioEnabled && it.videoEnabled } }
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        second.localUser.disableAudio()
        second.localUser.disableVideo()
        await("Ada sees Bayo's media off") {
            !bayoSeen.audioEnabled && !bayoSeen.videoEnabled && "audio Bayo false" in events && "video Bayo false" in events
        }
        // Marks how many events exist once the media is off. The next wait only looks past this
        // point, so "true" events heard at join cannot satisfy it. For example, with 6 events
        // here, drop(6) keeps only what arrives afterwards.
        val offAt = events.size
        second.localUser.enableAudio()
        second.localUser.enableVideo()
        await("Ada sees Bayo's media on") {
            bayoSeen.audioEnabled && bayoSeen.videoEnabled && events.drop(offAt).containsAll(listOf("audio Bayo true", "video Bayo true"))
        }
        release(first, second)
    }

    @Test
    fun theDeviceListsAndACameraSwitch() {
        // The phone: a front and a back camera, a speaker and an earpiece.
        val app = RuntimeEnvironment.getApplication()
        // Camera id "0" faces back and "1" faces front. Each shadow camera is registered with the
        // CameraManager before any client is built.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, camera)
        }
        // Output devices are listed speaker first, then earpiece; the assertion on audioDevices
        // expects that same order.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() },
        )
        val client = joined(tokens("Ada").single())
        val self = client.localUser
        assertEquals(listOf(AudioDeviceType.SPEAKER, AudioDeviceType.EAR_PIECE), self.audioDevices.map { it.type })
        // With both available, the speaker is the selected output.
        assertEquals(AudioDeviceType.SPEAKER, self.selectedAudioDevice?.type)
        // The front camera is the default, so the other device found below is the back one.
        assertEquals(VideoDeviceType.FRONT, self.selectedVideoDevice?.type)
        val other = self.videoDevices.first { it != self.selectedVideoDevice }
        val changed = CopyOnWriteArrayList<DyteVideoDevice>()
        // Registered before the switch, so the change callback is recorded.
        client.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onVideoDeviceChanged(currentSelectedDevice: DyteVideoDevice) {
                changed += currentSelectedDevice
            }
        })
        self.setVideoDevice(other)
        // Waits for the callback and for selectedVideoDevice, since either could lag behind the
        // other.
        await("the camera switches") { other in changed && self.selectedVideoDevice == other }
        release(client)
    }

    @Test
    fun aScreenShareStartsAndStopsAndTheOtherSideSeesIt() {
        val (ada, bayo) = tokens("Ada", "Bayo")
        val first = joined(ada)
        val events = first.participantEvents()
        val second = joined(bayo)
        // A share asked for before Bayo's send transport is up is dropped (DyteMediaSoup.startShareScreen).
        await("Ada sees Bayo's camera") { first.participants.joined.any { it.name == "Bayo" && it.videoTrack != null } }
        // Runs the whole grant flow: the SDK's capture activity asks, the result is granted, and
        // the capture service starts.
        second.shareScreen()
        await("Ada sees Bayo's screen") {
            "screen Bayo" in events && first.participants.screenShares.any { it.name == "Bayo" && it.screenShareTrack != null }
        }
        second.localUser.disableScreenshare()
        // The share counts as ended only when the event has arrived and Ada's screenShares list is
        // empty again.
        await("Ada sees the share end") { "screen ended Bayo" in events && first.participants.screenShares.isEmpty() }
        release(first, second)
    }

    @Test
    fun roomNodeChatTextImageAndFileReachTheRoomAndItsHistory() {
        val (ada, bayo, cato) = tokens("Ada", "Bayo", "Cato")
        val first = joined(ada)
        val second = joined(bayo)
        // Bayo's listener is attached before anything is sent, so all three messages are caught.
        val heard = second.chatMessages()
        // sendTextMessage returns an error, or null when the message was accepted.
        assertNull(first.chat.sendTextMessage("Good morning"))
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // A small fixed byte payload; the check below compares the downloaded bytes with the ones
        // written here.
        val image = File(cache, "rash.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        val report = File(cache, "report.txt").apply { writeText("Blood pressure 120/80") }
        val results = CopyOnWriteArrayList<Any>()
        // The callback gets an error or null; null is recorded as "sent", so an error object would
        // show up in results.
        first.chat.sendImageMessage(Uri.fromFile(image)) { results += it ?: "sent" }
        first.chat.sendFileMessage(Uri.fromFile(report)) { results += it ?: "sent" }
        await("Bayo gets all three") { heard.size == 3 }
        assertEquals(listOf("sent", "sent"), results)
        // The text is sent first and synchronously, and heard[0] is expected to be that text.
        assertEquals("Good morning", (heard[0] as DyteTextMessage).message)
        // Downloads the message's link and requires exactly the bytes of the local file.
        assertTrue(URL((heard.first { it is DyteImageMessage } as DyteImageMessage).link).readBytes().contentEquals(image.readBytes()))
        val file = heard.first { it is DyteFileMessage } as DyteFileMessage
        // The file message must carry the original file name and its byte length.
        assertEquals("report.txt" to report.length(), file.name to file.size)
        assertEquals("Blood pressure 120/80", URL(file.link).readText())
        // Cato joins only after all three messages were delivered, so getMessages can only have
        // them from the room's history.
        val later = joined(cato)
        await("a later client gets the history") { later.chat.getMessages().size == 3 }
        release(first, second, later)
    }

    @Test
    fun theChatRateLimitHoldsUntilItsIntervalEnds() {
        val client = joined(tokens("Ada").single())
        val resets = CopyOnWriteArrayList<Unit>()
        client.addChatEventsListener(object : DyteChatEventsListener {
            override fun onMessageRateLimitReset() {
                resets += Unit
            }
        })
        // At most one message per one-second interval; setMessageRateLimit returns null when
        // accepted.
        assertNull(client.chat.setMessageRateLimit(1, 1))
        assertNull(client.chat.sendTextMessage("First"))
        // The second message within the same interval is refused with the rate-limit code, not
        // sent.
        assertEquals(ChatErrorCodes.Rate_Limit_Breached.code, client.chat.sendTextMessage("Second")?.code)
        // Waits for onMessageRateLimitReset, after which the same text is accepted.
        await("the limit resets") { resets.isNotEmpty() }
        assertNull(client.chat.sendTextMessage("Second"))
        release(client)
    }

    @Test
    fun aSyncedTabReachesTheOtherSide() {
        val (ada, bayo) = tokens("Ada", "Bayo")
        val first = joined(ada)
        val second = joined(bayo)
        val tabs = CopyOnWriteArrayList<String>()
        second.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            // Records "id type", so syncTab("plugin-7", PLUGIN) must arrive as "plugin-7 PLUGIN".
            override fun onActiveTabUpdate(id: String, tabType: ActiveTabType) {
                tabs += "$id $tabType"
            }
        })
        first.meta.syncTab("plugin-7", ActiveTabType.PLUGIN)
        await("Bayo gets the tab") { "plugin-7 PLUGIN" in tabs }
        release(first, second)
    }

    @Test
    fun recordingAndLivestreamStartAndStopOnBothSides() {
        val (ada, bayo) = tokens("Ada", "Bayo")
        val first = joined(ada)
        val second = joined(bayo)
        val heard = CopyOnWriteArrayList<String>()
        // Both clients write into one list, so two "started" entries mean each side heard the
        // recording start.
        for (client in listOf(first, second)) {
            client.addRecordingEventsListener(object : DyteRecordingEventsListener {
                override fun onMeetingRecordingStarted() { heard += "started" }
                override fun onMeetingRecordingEnded() { heard += "ended" }
            })
        }
        first.recording.start()
        await("recording on both sides") {
            // Also requires recordingState to be RECORDING on both clients, not just the events.
            heard.count { it == "started" } == 2 && listOf(first, second).all { it.recording.recordingState == DyteRecordingState.RECORDING }
        }
        first.recording.stop()
        await("recording stopped on both sides") {
            heard.count { it == "ended" } == 2 && listOf(first, second).all { it.recording.recordingState == DyteRecordingState.IDLE }
        }
        val live = CopyOnWriteArrayList<String>()
        // Only the starting client listens for livestream events.
        first.addLiveStreamEventsListener(object : DyteLiveStreamEventsListener {
            override fun onLiveStreamStarted() { live += "started" }
            override fun onLiveStreamEnded() { live += "ended" }
        })
        first.liveStream.start()
        await("the livestream runs") { "started" in live && first.liveStream.state == LivestreamState.STARTED }
        // Checks only the host part of the livestream URL.
        assertEquals("api.evbenor.io", URL(first.liveStream.liveStreamUrl).host)
        first.liveStream.stop()
        await("the livestream ends") { "ended" in live && first.liveStream.state == LivestreamState.ENDED }
        release(first, second)
    }

    @Test
    fun aPluginIsListedActivatedAndDeactivatedOnBothSides() {
        standIn.addPlugin("Whiteboard", "Draw together")
        val (ada, bayo) = tokens("Ada", "Bayo")
        val first = joined(ada)
        val second = joined(bayo)
        val events = CopyOnWriteArrayList<String>()
        second.addPluginEventsListener(object : DytePluginEventsListener {
            override fun onPluginActivated(plugin: DytePlugin) { events += "on ${plugin.name}" }
            override fun onPluginDeactivated(plugin: DytePlugin) { events += "off ${plugin.name}" }
        })
        val board = first.plugins.all.first { it.name == "Whiteboard" }
        board.activate()
        // Bayo must both hear the activation and list the plugin as active.
        await("Bayo sees it open") { "on Whiteboard" in events && second.plugins.active.any { it.name == "Whiteboard" } }
        board.deactivate()
        await("Bayo sees it closed") { "off Whiteboard" in events && second.plugins.active.isEmpty() }
        release(first, second)
    }

    @Test
    fun theWaitingRoomLetsOneInAndTurnsOneAway() {
        // Patients use a preset with waitingRoomType ON_PRIVILEGED_USER_ENTRY, so they wait for
        // the host instead of entering.
        val meeting = standIn.createMeeting(
            "Clinic", false, listOf(Preset.host("host"), Preset("patient", waitingRoomType = "ON_PRIVILEGED_USER_ENTRY")),
        )
        // The host joins and starts listening before any patient asks to join, so both waitlist
        // events are heard.
        val host = joined(standIn.addParticipant(meeting.id, "Ada", "host").token)
        val waiting = CopyOnWriteArrayList<DyteWaitlistedParticipant>()
        host.addWaitlistEventsListener(object : DyteWaitlistEventsListener {
            override fun onWaitListParticipantJoined(participant: DyteWaitlistedParticipant) {
                waiting += participant
            }
        })
        // waitlisted() returns each client together with the live list of statuses it hears.
        val (bayo, bayoStatus) = waitlisted(standIn.addParticipant(meeting.id, "Bayo", "patient").token)
        val (cato, catoStatus) = waitlisted(standIn.addParticipant(meeting.id, "Cato", "patient").token)
        await("Ada sees both wait") { waiting.map { it.name }.containsAll(listOf("Bayo", "Cato")) }
        waiting.first { it.name == "Bayo" }.acceptWaitListedRequest()
        waiting.first { it.name == "Cato" }.rejectWaitListedRequest()
        await("Bayo joins, Cato is turned away") {
            // Bayo counts as in only when his client reports roomJoined and Ada lists him. Cato
            // only needs a REJECTED status.
            bayo.localUser.roomJoined && host.participants.joined.any { it.name == "Bayo" } && WaitListStatus.REJECTED in catoStatus
        }
        // Checked after the wait: Bayo's statuses include ACCEPTED, and Cato never appears among
        // Ada's joined participants.
        assertTrue(WaitListStatus.ACCEPTED in bayoStatus && host.participants.joined.none { it.name == "Cato" })
        release(host, bayo, cato)
    }

    @Test
    fun oneLeavesAndTheHostEndsTheMeetingForTheRest() {
        val (ada, bayo, cato) = tokens("Ada", "Bayo", "Cato")
        val host = joined(ada)
        val events = host.participantEvents()
        val leaving = joined(bayo)
        val staying = joined(cato)
        val ended = CopyOnWriteArrayList<Unit>()
        staying.addMeetingRoomEventsListener(object : DyteMeetingRoomEventsListener {
            override fun onMeetingEnded() {
                ended += Unit
            }
        })
        await("Cato's video reaches Ada") { host.participants.joined.any { it.name == "Cato" && it.videoTrack != null } }
        var left = false
        // leaveRoom takes a success and a failure callback; a failure ends the test at once.
        leaving.leaveRoom({ left = true }, { _: DyteError -> throw AssertionError("leave failed") })
        await("Bayo leaves, and Ada sees it") { left && "leave Bayo" in events }
        // kickAll is how the host ends the meeting; Cato's onMeetingEnded is the proof.
        host.participants.kickAll()
        await("Cato hears the meeting end") { ended.isNotEmpty() }
        // Bayo and Cato are released even though they are already out.
        release(host, leaving, staying)
        // released meetings no longer listen for the device's network
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }

    @Test
    fun aDroppedConnectionComesBackUnderANewPeerIdForTheOthers() {
        val (ada, bayo, cato) = tokens("Ada", "Bayo", "Cato")
        val first = joined(ada)
        val second = joined(bayo)
        // A lambda, so each call looks Ada up again in Bayo's joined list. After the reconnect she
        // is a new participant, and a captured object would be stale.
        val adaSeen = { second.participants.joined.first { it.name == "Ada" } }
        // Each side's media is set up before the drop: a transport still connecting then is the old peer's.
        await("each gets the other's video, and Bayo Ada's mic") {
            adaSeen().videoTrack != null && adaSeen().audioEnabled && first.participants.joined.any { it.name == "Bayo" && it.videoTrack != null }
        }
        // The mic is turned off before the drop, so the checks below show that this state survives
        // the reconnect.
        first.localUser.disableAudio()
        await("Bayo sees Ada's mic off") { !adaSeen().audioEnabled }
        val oldPeerId = first.localUser.id
        standIn.dropSocket(oldPeerId)
        await("Ada comes back under a new peer id") { first.localUser.id != oldPeerId }
        // Cato joins after the reconnect, so both an old and a new viewer are checked.
        val later = joined(cato)
        for (other in listOf(second, later)) {
            await("${other.localUser.name} gets Ada back, her camera on and mic off") {
                // Exactly one Ada, under her new id, so no stale entry for the old peer is left
                // behind.
                other.participants.joined.filter { it.name == "Ada" }
                    .let { it.size == 1 && it[0].id == first.localUser.id && it[0].videoTrack != null && it[0].videoEnabled && !it[0].audioEnabled }
            }
        }
        assertTrue(!first.localUser.audioEnabled && first.localUser.videoEnabled)
        // Chat must work both ways over the new connection.
        val heardByAda = first.chatMessages()
        val heardByBayo = second.chatMessages()
        assertNull(first.chat.sendTextMessage("Back again"))
        assertNull(second.chat.sendTextMessage("Welcome back"))
        await("each hears the other") {
            heardByBayo.any { (it as DyteTextMessage).message == "Back again" } && heardByAda.any { (it as DyteTextMessage).message == "Welcome back" }
        }
        release(first, second, later)
    }

    /** A room-node meeting whose participants, one per name, run it; their tokens in order. */
    private fun tokens(vararg names: String): List<String> {
        // Every participant gets the host preset.
        val meeting = standIn.createMeeting("Clinic", false, listOf(Preset.host("host")))
        return names.map { standIn.addParticipant(meeting.id, it, "host").token }
    }

    /** A client that asked to join and waits; the waitlist statuses it hears. */
    private fun waitlisted(token: String): Pair<DyteMobileClient, List<WaitListStatus>> {
        val client = client()
        // An init failure ends the test with the error's message.
        client.initWith(token)?.let { throw AssertionError("init failed: ${it.message}") }
        val statuses = CopyOnWriteArrayList<WaitListStatus>()
        client.addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onWaitListStatusUpdate(waitListStatus: WaitListStatus) {
                statuses += waitListStatus
            }
        })
        // The join callbacks are ignored, since a waitlisted join waits for the host; this helper
        // waits for WAITING instead.
        client.joinRoom({}, {})
        await("waiting") { WaitListStatus.WAITING in statuses }
        return client to statuses
    }

    /**
     * Records "removed" when the client is taken out of the meeting.
     */
    private fun DyteMobileClient.selfEvents(): List<String> = CopyOnWriteArrayList<String>().also { events ->
        addSelfEventsListener(object : DyteSelfEventsListener {
            override fun onRemovedFromMeeting() { events += "removed" }
        })
    }

    /**
     * Records every incoming chat message in arrival order.
     */
    private fun DyteMobileClient.chatMessages(): List<DyteChatMessage> = CopyOnWriteArrayList<DyteChatMessage>().also { messages ->
        addChatEventsListener(object : DyteChatEventsListener {
            override fun onNewChatMessage(message: DyteChatMessage) { messages += message }
        })
    }

    companion object {
        /**
         * Set once in start() before any test runs and shared by all of them.
         */
        private lateinit var standIn: MeetingStandIn

        @BeforeClass @JvmStatic
        fun start() {
            standIn = MeetingStandIn().start()
        }

        @AfterClass @JvmStatic
        fun stop() = standIn.close()
    }
}
