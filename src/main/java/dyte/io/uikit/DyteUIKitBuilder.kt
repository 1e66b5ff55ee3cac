package dyte.io.uikit

import android.content.ComponentName
import android.content.Intent
import io.evbenor.core.models.DyteMeetingInfoV2

/** Builds the UI kit for a meeting and keeps it for the kit's screens. */
object DyteUIKitBuilder {
    lateinit var dyteUIKit: DyteUIKit
        private set

    @JvmStatic
    fun build(info: DyteUIKitInfo): DyteUIKit {
        dyteUIKit = DyteUIKit(info)
        return dyteUIKit
    }
}

class DyteUIKit internal constructor(private val info: DyteUIKitInfo) {
    fun getMeetingInfoV2(): DyteMeetingInfoV2? = info.dyteMeetingInfoV2

    /** Opens the kit's meeting screen, which joins the meeting itself. */
    fun startMeeting() {
        // The meeting screen comes into the build with the rest of the UI kit (see README).
        info.activity.startActivity(Intent().setComponent(
            ComponentName(info.activity, "dyte.io.uikit.screens.DyteMeetingActivity")))
    }
}
