package dyte.io.uikit.states

import io.evbenor.core.models.DyteAudioDevice

/** The self microphone as the settings screen shows it. */
sealed class AudioState {
    class AudioEnabled(val device: DyteAudioDevice?) : AudioState()
    object AudioDisabled : AudioState()
    object AudioBlocked : AudioState()
}
