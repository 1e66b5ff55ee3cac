// Stand-in for the third-party Kotlin wrapper over libwebrtc (MediaStreamConstraintsBuilder and the
// track constraints that the first commit's VideoTrackConstraintsBuilder edits, renamed
// io.evbenor.webrtc). The builder records which tracks getUserMedia is to create, with what settings.
package io.evbenor.webrtc

/** A setting that the device must meet exactly; null leaves it to the device. */
class Constrain<T> {
    var exact: T? = null

    fun exact(value: T) {
        exact = value
    }
}

enum class FacingMode { User, Environment }

enum class ResizeMode { None, CropAndScale }

data class VideoTrackConstraints(
    val deviceId: String? = null,
    val groupId: String? = null,
    val aspectRatio: Constrain<Double>? = null,
    val facingMode: Constrain<FacingMode>? = null,
    val frameRate: Constrain<Double>? = null,
    val height: Constrain<Int>? = null,
    val width: Constrain<Int>? = null,
    val resizeMode: Constrain<ResizeMode>? = null,
)

/** Audio processing the device is asked for; it applies what it can, so none is mandatory. */
data class AudioTrackConstraints(
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val noiseSuppression: Boolean = true,
)

fun AudioTrackConstraints.toMandatoryMap(): Map<String, Any> = emptyMap()

fun AudioTrackConstraints.toOptionalMap(): Map<String, Any> = mapOf(
    "googEchoCancellation" to echoCancellation,
    "googAutoGainControl" to autoGainControl,
    "googNoiseSuppression" to noiseSuppression,
)

/** A null member means no track of that kind. */
data class MediaStreamConstraints(
    val audio: AudioTrackConstraints? = null,
    val video: VideoTrackConstraints? = null,
)

class MediaStreamConstraintsBuilder {
    var constraints = MediaStreamConstraints()
        private set

    fun audio(enabled: Boolean = true) {
        constraints = constraints.copy(audio = if (enabled) AudioTrackConstraints() else null)
    }

    fun video(enabled: Boolean = true) {
        constraints = constraints.copy(video = if (enabled) VideoTrackConstraints() else null)
    }

    fun video(build: VideoTrackConstraintsBuilder.() -> Unit) {
        val builder = VideoTrackConstraintsBuilder(constraints.video ?: VideoTrackConstraints())
        constraints = constraints.copy(video = builder.apply(build).constraints)
    }
}
