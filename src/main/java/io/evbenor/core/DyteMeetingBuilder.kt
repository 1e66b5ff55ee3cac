/*
 * Builds a DyteMobileClient around an Android platform provider made from the given activity and
 * the stored video scale type.
 */
package io.evbenor.core

import android.app.Activity
import io.evbenor.core.models.VideoScaleType
import io.evbenor.core.platform.DyteAndroidPlatformProvider

object DyteMeetingBuilder {

    /**
     * Shared singleton state read by each later build; defaults to aspect fit.
     */
    private var videoScaleType: VideoScaleType = VideoScaleType.SCALE_ASPECT_FIT

    fun setVideoScaleType(videoScaleType: VideoScaleType): DyteMeetingBuilder {
        this.videoScaleType = videoScaleType
        return this
    }

    fun build(activity: Activity): DyteMobileClient{
        return DyteMobileClient(DyteAndroidPlatformProvider(activity, videoScaleType))
    }
}
