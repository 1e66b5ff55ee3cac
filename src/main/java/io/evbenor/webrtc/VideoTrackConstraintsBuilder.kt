/*
 * Builds video track constraints by replacing the held value with a copy that changes one field
 * per call, so a later call for the same field overwrites an earlier one. Each ranged property has
 * a plain-value form that delegates to the lambda form with exact(value). The lambda form applies
 * the block to a new Constrain. Callers read the result from constraints after configuring.
 */
package io.evbenor.webrtc

class VideoTrackConstraintsBuilder(internal var constraints: VideoTrackConstraints) {
    fun deviceId(id: String) {
        constraints = constraints.copy(deviceId = id)
    }

    fun groupId(id: String) {
        constraints = constraints.copy(groupId = id)
    }

    fun aspectRatio(ratio: Double) =
        aspectRatio { exact(ratio) }

    fun aspectRatio(
        build: Constrain<Double>.() -> Unit
    ) {
        // A fresh Constrain is built on each call, so options from an earlier aspectRatio call are
        // dropped, not merged.
        constraints = constraints.copy(aspectRatio = Constrain<Double>().apply(build))
    }

    fun facingMode(mode: FacingMode) =
        facingMode { exact(mode) }

    fun facingMode(
        build: Constrain<FacingMode>.() -> Unit
    ) {
        constraints = constraints.copy(facingMode = Constrain<FacingMode>().apply(build))
    }

    fun frameRate(ratio: Double) =
        frameRate { exact(ratio) }

    fun frameRate(
        build: Constrain<Double>.() -> Unit
    ) {
        constraints = constraints.copy(frameRate = Constrain<Double>().apply(build))
    }

    fun height(value: Int) =
        height { exact(value) }

    fun height(
        build: Constrain<Int>.() -> Unit
    ) {
        constraints = constraints.copy(height = Constrain<Int>().apply(build))
    }

    fun width(value: Int) =
        width { exact(value) }

    fun width(
        build: Constrain<Int>.() -> Unit
    ) {
        constraints = constraints.copy(width = Constrain<Int>().apply(build))
    }

    fun resizeMode(mode: ResizeMode) =
        resizeMode { exact(mode) }

    fun resizeMode(
        build: Constrain<ResizeMode>.() -> Unit
    ) {
        constraints = constraints.copy(resizeMode = Constrain<ResizeMode>().apply(build))
    }
}
