package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.jalteno.stubmeeting.MeetingStandIn
import com.jalteno.stubmeeting.Preset
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingInfoV2
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** The video SDK's jobs, through DyteMeetingBuilder and the client it builds, against the meeting stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingJobsTest {
    private fun client(token: String): DyteMobileClient {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return DyteMeetingBuilder.build(activity)
    }

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun joined(token: String): DyteMobileClient {
        val client = client(token)
        var initDone = false
        var error: DyteError? = null
        client.init(DyteMeetingInfoV2(token, true, true, "evbenor.io"), { initDone = true }, { e: DyteError -> error = e })
        await("init of $token") { initDone || error != null }
        error?.let { throw AssertionError("init failed: ${it.message}") }
        var joinDone = false
        client.joinRoom({ joinDone = true }, { throw AssertionError("join failed") })
        await("join") { joinDone }
        return client
    }

    @Test
    fun initJoinAndTheOtherSideSeesTheJoinInARoomNodeMeeting() {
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
        val adaSeen = second.participants.joined.first { it.name == "Ada" }
        await("Ada's video reaches Bayo") { adaSeen.videoTrack != null }
        val bayoSeen = first.participants.joined.first { it.name == "Bayo" }
        await("Bayo's video reaches Ada") { bayoSeen.videoTrack != null }
        assertTrue(bayoSeen.audioEnabled)
    }

    companion object {
        private lateinit var standIn: MeetingStandIn

        @BeforeClass @JvmStatic
        fun start() {
            org.robolectric.shadows.ShadowLog.stream = System.out
            standIn = MeetingStandIn().start()
        }

        @AfterClass @JvmStatic
        fun stop() = standIn.close()
    }
}
