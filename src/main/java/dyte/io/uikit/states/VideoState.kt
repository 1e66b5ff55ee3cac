package dyte.io.uikit.states

import io.evbenor.core.models.DyteVideoDevice

/** The self camera as the settings screen shows it. */
sealed class VideoState {
    class VideoEnabled(val device: DyteVideoDevice?) : VideoState()
    object VideoDisabled : VideoState()
    object VideoBlocked : VideoState()
}
