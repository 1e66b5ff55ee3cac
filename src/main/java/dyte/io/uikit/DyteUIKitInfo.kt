package dyte.io.uikit

import android.app.Activity
import io.evbenor.core.models.DyteMeetingInfo
import io.evbenor.core.models.DyteMeetingInfoV2

/**
 * What the UI kit is built from: the activity that starts the meeting and the meeting to join, in
 * either of the SDK's two meeting-info forms.
 */
class DyteUIKitInfo private constructor(
    val activity: Activity,
    val dyteMeetingInfo: DyteMeetingInfo?,
    val dyteMeetingInfoV2: DyteMeetingInfoV2?
) {
    constructor(activity: Activity, dyteMeetingInfoV2: DyteMeetingInfoV2) : this(activity, null, dyteMeetingInfoV2)

    constructor(activity: Activity, dyteMeetingInfo: DyteMeetingInfo) : this(activity, dyteMeetingInfo, null)
}
