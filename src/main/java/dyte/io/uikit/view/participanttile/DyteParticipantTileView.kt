/*
 * Draws one participant as a rounded tile. A video container fills it, initials sit in the centre
 * and the name sits at the bottom start. show binds a participant and a supplier of the VideoView
 * to display, then follows that participant's video updates through one listener. refreshVideo
 * switches between the video view and the initials. The listener is removed when a tile is rebound
 * or detached and added back when it is attached again.
 */
package dyte.io.uikit.view.participanttile

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import dyte.io.uikit.token.DyteBorderRadiusToken
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.Utils
import dyte.io.uikit.utils.getDisplayDensity
import io.evbenor.core.VideoView
import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteSelfParticipant

/**
 * One participant's tile: their camera (or screen share) while it is on, their initials while it is
 * off, and their name. It follows the participant's video as it turns on and off.
 */
open class DyteParticipantTileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val videoContainer = FrameLayout(context)
    /**
     * 32 sp, centered, shown only while no video is in the container.
     */
    private val initialsTextView = TextView(context).apply { textSize = 32f }
    /**
     * Padding is in pixels: 16 left and right, 8 top and bottom.
     */
    private val nameTextView = TextView(context).apply { setPadding(16, 8, 16, 8) }

    private var participant: DyteJoinedMeetingParticipant? = null
    private var isScreenShare = false
    /**
     * Replaced by show. refreshVideo only calls it after show has run, so the throwing default is
     * not reached through this class.
     */
    private var videoView: () -> VideoView = { throw IllegalStateException("not activated") }

    /**
     * The only event followed is a change in whether the participant's video is on.
     */
    private val updateListener = object : DyteParticipantUpdateListener {
        override fun onVideoUpdate(isEnabled: Boolean) {
            refreshVideo(isEnabled)
        }
    }

    init {
        addView(videoContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(initialsTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(nameTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        applyDesignTokens(tokens)
    }

    /**
     * Shows the participant's camera view, visible only while their video is enabled.
     */
    fun activate(participant: DyteJoinedMeetingParticipant) = show(participant, false) { participant.getVideoView() }

    /**
     * The local user's preview before joining, with the same camera on/off rule.
     */
    fun activateForSelfPreview(self: DyteSelfParticipant) = show(self, false) { self.getSelfPreview() }

    /**
     * Also used by DyteVideoPeer with isScreenShare = true to show a screen share.
     */
    protected fun show(participant: DyteJoinedMeetingParticipant, isScreenShare: Boolean, videoView: () -> VideoView) {
        // Drops the listener on the previous participant, so a reused tile no longer reacts to
        // that participant's video changes.
        this.participant?.removeParticipantUpdateListener(updateListener)
        this.participant = participant
        this.isScreenShare = isScreenShare
        this.videoView = videoView
        nameTextView.text = participant.name
        initialsTextView.text = Utils.getInitialsFromName(participant.name)
        participant.addParticipantUpdateListener(updateListener)
        // Draws the current state straight away instead of waiting for the first update.
        refreshVideo(participant.videoEnabled)
    }

    private fun refreshVideo(videoEnabled: Boolean) {
        // A screen share shows its view whatever videoEnabled says.
        val showVideo = isScreenShare || videoEnabled
        // Always emptied first, so turning video off leaves only the initials.
        videoContainer.removeAllViews()
        if (showVideo) {
            val view = videoView()
            (view.parent as? ViewGroup)?.removeView(view)
            videoContainer.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        initialsTextView.visibility = if (showVideo) GONE else VISIBLE
    }

    fun applyDesignTokens(designTokens: DyteDesignTokens) {
        background = GradientDrawable().apply {
            setColor(designTokens.colors.videoBackground)
            // Size TWO, so 4 dp × 2 × density, which is 16 px at density 2.
            cornerRadius = designTokens.borderRadius.getRadius(DyteBorderRadiusToken.BorderRadiusSize.TWO, getDisplayDensity())
        }
        initialsTextView.setTextColor(designTokens.colors.text.onBackground.shade1000)
        nameTextView.setTextColor(designTokens.colors.text.onBackground.shade1000)
    }

    /**
     * Brings back the listener that onDetachedFromWindow removed, so a tile scrolled back into
     * view follows video changes again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        participant?.addParticipantUpdateListener(updateListener)
    }

    override fun onDetachedFromWindow() {
        participant?.removeParticipantUpdateListener(updateListener)
        super.onDetachedFromWindow()
    }
}
