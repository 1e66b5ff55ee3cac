/*
 * Which way a camera faces, and the label to show for it.
 */
package io.evbenor.core.models

enum class VideoDeviceType(val displayName: String) {
    FRONT("Front camera"),
    REAR("Back camera"),
    UNKNOWN("Unknown"),
}
