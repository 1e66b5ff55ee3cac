package dyte.io.uikit.screens

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.jalteno.stubmeeting.MeetingStandIn
import com.jalteno.stubmeeting.Preset
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.DyteUIKitInfo
import dyte.io.uikit.R
import dyte.io.uikit.screens.DyteMeetingViewModel.DyteMeetingState
import dyte.io.uikit.view.DyteLeaveMeetingView
import io.evbenor.core.models.DyteMeetingInfoV2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The meeting screen, on a kit built as the app builds it: its error state and back press in a meeting. */
@RunWith(RobolectricTestRunner::class)
class DyteMeetingActivityTest {
    /**
     * The kit is built before the meeting activity is created and set up. The host is a bare
     * Activity, set up only so that the kit info has an activity to hold.
     */
    private fun startMeeting(token: String): DyteMeetingActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        DyteUIKitBuilder.build(DyteUIKitInfo(host, DyteMeetingInfoV2(token, false, false, "evbenor.io")))
        return Robolectric.buildActivity(DyteMeetingActivity::class.java).setup().get()
    }

    /**
     * Polls for up to 30 seconds. Each pass sleeps 20 ms and then runs the tasks queued on the
     * main looper, so posted UI updates and callbacks happen between checks. The test fails once
     * the time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aMeetingThatFailsInitShowsTheErrorViewWhoseActionReleasesAndFinishes() {
        val activity = startMeeting("not-a-meeting-token")
        val error = activity.findViewById<View>(R.id.clError)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clLoader).visibility)

        activity.findViewById<Button>(R.id.button_dyte_error_action).performClick()
        waitFor { activity.isFinishing }
    }

    @Test
    fun backPressInAMeetingOpensTheLeaveViewWhichLeaves() {
        MeetingStandIn().start().use { standIn ->
            val meeting = standIn.createMeeting("consultation", true, listOf(Preset("doctor")))
            val activity = startMeeting(standIn.addParticipant(meeting.id, "Dr Ada", "doctor").token)
            val state = ViewModelProvider(activity)[DyteMeetingViewModel::class.java].stateLiveData
            // The test calls joinRoom itself, and only after the state reaches Setup. The wait for
            // GroupCall then confirms that the join went through.
            waitFor { state.value == DyteMeetingState.Setup }
            DyteUIKitBuilder.meeting.joinRoom()
            waitFor { state.value == DyteMeetingState.GroupCall }

            // The press goes through the dispatcher, so the activity's registered back handling
            // runs. The dialog must be showing while the activity is not finishing.
            activity.onBackPressedDispatcher.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog is DyteLeaveMeetingView && dialog.isShowing)
            assertTrue(!activity.isFinishing)
            (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { activity.isFinishing }
            waitFor { standIn.joinedPeerIds(meeting.id).isEmpty() }
        }
    }
}
