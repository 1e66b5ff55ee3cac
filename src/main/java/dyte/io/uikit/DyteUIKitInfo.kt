package dyte.io.uikit

import android.app.Activity
import io.evbenor.core.models.DyteMeetingInfoV2

/** What the UI kit is built from: the activity that starts the meeting and the meeting to join. */
class DyteUIKitInfo(val activity: Activity, val dyteMeetingInfoV2: DyteMeetingInfoV2)
