package io.evbenor.core

import com.jalteno.stubmeeting.MeetingStandIn
import com.jalteno.stubmeeting.Preset
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The video SDK's jobs in a room-node meeting, through DyteMeetingBuilder's client, against the meeting stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    @Test
    fun initJoinAndMediaBothWaysInARoomNodeMeeting() {
        val meeting = standIn.createMeeting("Clinic", false, listOf(Preset.host("host")))
        val ada = standIn.addParticipant(meeting.id, "Ada", "host")
        val bayo = standIn.addParticipant(meeting.id, "Bayo", "host")
        val first = joined(ada.token)
        val seen = CopyOnWriteArrayList<String>()
        first.addParticipantEventsListener(object : DyteParticipantEventsListener {
            override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) {
                seen += participant.name
            }
        })
        val second = joined(bayo.token)
        await("Ada sees Bayo") { "Bayo" in seen }
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        await("video both ways") { bayoSeen.videoTrack != null && adaSeen.videoTrack != null }
        assertTrue(bayoSeen.audioEnabled)
        release(first, second)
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
