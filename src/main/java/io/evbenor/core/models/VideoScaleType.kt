package io.evbenor.core.models

/** How a video fills its view: whole inside it, or filling it and cropped. */
enum class VideoScaleType {
    SCALE_ASPECT_FIT,
    SCALE_ASPECT_FILL,
}
