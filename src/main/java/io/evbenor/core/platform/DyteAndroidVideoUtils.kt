/*
 * Creates VideoView instances for participants and keeps them in two maps keyed by participant id,
 * one for camera views and one for screen-share views. The self preview lives in the camera map
 * under "self" plus the id. While useCache is true, camera and screen-share requests return the
 * stored view. Otherwise every call builds a fresh, untracked view. Dropped views are released
 * through a coroutine on the main scope, and switching the cache on or off releases and clears
 * every stored view.
 */
package io.evbenor.core.platform

import android.content.Context
import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.observability.DyteLogger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class DyteAndroidVideoUtils(
    private val utilsProvider: IDytePlatformUtilsProvider
) : IDyteVideoUtils {
    /**
     * Starts true. Only enableCache and disableCache change it.
     */
    private var useCache = true
    private val videoViews = HashMap<String, VideoView>()
    private val screenShareViews = HashMap<String, VideoView>()

    override fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView {
        if (this.useCache && this.videoViews.containsKey(participant.id)) {
            return this.videoViews.getValue(participant.id)
        }
        val previousView = this.videoViews[participant.id]
        val videoView = VideoView(
            context = utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.activity as Context
        )
        videoView.setup(
            utilsProvider.controllerContainer,
            participant,
            false,
            utilsProvider.videoScaleType
        )
        if (this.useCache) {
            this.videoViews[participant.id] = videoView
            if (previousView is VideoView) {
                this.destroyVideoView(previousView)
            }
        }
        return videoView
    }

    /**
     * Unlike the other getters, this always builds a new view, even with the cache on. The cache
     * only lets the previous self preview be released when it is replaced.
     */
    override fun getSelfPreview(): VideoView {
        val self = utilsProvider.controllerContainer.selfController.self
        val videoView = VideoView(
            context = utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.activity as Context
        )
        videoView.setup(
            utilsProvider.controllerContainer,
            self,
            false,
            utilsProvider.videoScaleType
        )
        if (this.useCache) {
            // For an id of "abc" the key is "selfabc". destroyView with the same participant
            // therefore does not touch it, but destroyAll does.
            val previousView: VideoView? = this.videoViews["self${self.id}"]
            if (previousView is VideoView) {
                this.destroyVideoView(previousView)
            }
            this.videoViews["self${self.id}"] = videoView
        }
        return videoView
    }

    override fun getScreenShareView(participant: DyteJoinedMeetingParticipant): VideoView {
        if (this.useCache && this.screenShareViews.containsKey(participant.id)) {
            return this.screenShareViews.getValue(participant.id)
        }
        val previousView: VideoView? = this.screenShareViews[participant.id]
        val videoView = VideoView(
            context = utilsProvider.controllerContainer.platformUtilsProvider.platformUtils.activity as Context
        )
        videoView.setup(
            utilsProvider.controllerContainer,
            participant,
            true,
            utilsProvider.videoScaleType
        )
        if (this.useCache) {
            this.screenShareViews[participant.id] = videoView
            if (previousView is VideoView) {
                this.destroyVideoView(previousView)
            }
        }
        return videoView
    }

    /**
     * An id with no stored view is a no-op apart from the remove.
     */
    override fun destroyView(participant: DyteMeetingParticipant) {
        val previousView = this.videoViews[participant.id]
        if (previousView is VideoView) {
            this.destroyVideoView(previousView)
        }
        this.videoViews.remove(participant.id)
    }

    override fun destroyScreenShare(participant: DyteMeetingParticipant) {
        val previousView = this.screenShareViews[participant.id]
        if (previousView is VideoView) {
            this.destroyVideoView(previousView)
        }
        this.screenShareViews.remove(participant.id)
    }

    /**
     * The release runs on the main dispatcher and starts after this method returns. Callers cannot
     * rely on the view being released when they continue.
     */
    private fun destroyVideoView(videoView: VideoView) {
        try {
            val scope = MainScope()
            scope.launch {
                videoView.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each map is cleared only after all its views have been handed off for release.
     */
    override fun destroyAll() {
        DyteLogger.debug("video_utils::destroyAll")
        for (videoView in this.videoViews.values) {
            this.destroyVideoView(videoView)
        }
        this.videoViews.clear()
        for (videoView in this.screenShareViews.values) {
            this.destroyVideoView(videoView)
        }
        this.screenShareViews.clear()
    }

    override fun disableCache() {
        DyteLogger.info("video_utils::disableCache")
        this.useCache = false
        this.destroyAll()
    }

    override fun enableCache() {
        DyteLogger.info("video_utils::enableCache")
        // Views made while the cache was off were never stored, so this call clears only views
        // stored before that.
        this.useCache = true
        this.destroyAll()
    }
}
