package dyte.io.uikit.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import dyte.io.uikit.R
import io.evbenor.core.DyteMobileClient

/** Asks whether to leave the meeting, and leaves it on Leave. */
class DyteLeaveMeetingView(activity: Activity, meeting: DyteMobileClient) : AlertDialog(activity) {
    init {
        setTitle(R.string.dyte_leave_meeting_title)
        setButton(BUTTON_POSITIVE, context.getString(R.string.dyte_leave)) { _, _ -> meeting.leaveRoom() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dyte_cancel)) { _, _ -> dismiss() }
    }
}
