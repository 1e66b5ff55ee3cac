package io.evbenor.core

import com.jalteno.stubmeeting.MeetingStandIn
import com.jalteno.stubmeeting.Preset
import org.junit.AfterClass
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
        val meeting = standIn.createMeeting("Ward", true, listOf(Preset.host("host")))
        val first = joined(standIn.addParticipant(meeting.id, "Ada", "host").token)
        val second = joined(standIn.addParticipant(meeting.id, "Bayo", "host").token)
        await("each sees the other") { first.participants.joined.any { it.name == "Bayo" } && second.participants.joined.any { it.name == "Ada" } }
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        await("video both ways") { bayoSeen.videoTrack != null && adaSeen.videoTrack != null }
        await("audio both ways") { bayoSeen.audioEnabled && adaSeen.audioEnabled }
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
