package dyte.io.uikit.view

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import dyte.io.uikit.R
import io.evbenor.core.DyteMobileClient

/** Offers self, whose stage request was accepted, to join the stage now or to decline. */
class DyteJoinStageDialog(activity: Activity) : AlertDialog(activity) {
    private var meeting: DyteMobileClient? = null

    init {
        setTitle(R.string.dyte_join_stage_title)
        setMessage(context.getString(R.string.dyte_join_stage_message))
        setButton(BUTTON_POSITIVE, context.getString(R.string.dyte_join)) { _, _ -> meeting?.stage?.join() }
        setButton(BUTTON_NEGATIVE, context.getString(R.string.dyte_cancel)) { _, _ -> meeting?.stage?.leave() }
    }

    /** The meeting whose stage the buttons join or leave. */
    fun activate(meeting: DyteMobileClient) {
        this.meeting = meeting
    }
}
