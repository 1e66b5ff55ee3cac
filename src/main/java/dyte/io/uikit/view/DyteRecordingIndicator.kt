/*
 * Shows a recording badge that is visible only while the meeting passed to activate is recording.
 * Construction inflates the layout and tints both the icon and the label with the danger colour.
 * activate stores the client, registers the listener and syncs visibility from the current
 * recording state; after that, the start and end callbacks toggle visibility. Detaching
 * unregisters the listener and drops the client, so activate has to be called again after the view
 * is reattached.
 */
package dyte.io.uikit.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import dyte.io.uikit.R
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens

import io.evbenor.core.DyteMobileClient
import io.evbenor.core.controllers.DyteRecordingState
import io.evbenor.core.listeners.DyteRecordingEventsListener

class DyteRecordingIndicator : LinearLayout {

  private var meeting: DyteMobileClient? = null
  private lateinit var indicatorImageView: ImageView
  private lateinit var indicatorTextView: TextView

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  ) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
    context,
    attrs,
    defStyleAttr,
    defStyleRes
  ) {
    init()
  }

  /**
   * The two views must be looked up before applyDesignTokens runs, because it dereferences the
   * lateinit fields and would throw if they were still unset.
   */
  private fun init(uiTokens: DyteDesignTokens = tokens) {
    inflate(context, R.layout.view_dyte_recording_indicator, this)
    this.orientation = HORIZONTAL
    gravity = Gravity.CENTER
    indicatorImageView = findViewById(R.id.imageview_dyte_recording_indicator)
    indicatorTextView = findViewById(R.id.textview_dyte_recording_indicator)
    applyDesignTokens(uiTokens)
  }

  private fun setVisible(status: Boolean) {
    // GONE rather than INVISIBLE, so the hidden badge takes no space in the parent layout.
    visibility = if (status) VISIBLE else GONE
  }

  private fun updateState() {
    // With no client, which is the case before activate or after a detach, visibility is left
    // unchanged.
    val meetingNonNull = meeting ?: return
    setVisible(meetingNonNull.recording.recordingState == DyteRecordingState.RECORDING)
  }

  fun activate(meeting: DyteMobileClient) {
    this.meeting = meeting
    this.meeting?.addRecordingEventsListener(meetingRecordingEventsListener)
    // The listener only reports changes, so this initial read covers a recording that was already
    // running when activate was called.
    updateState()
  }

  fun applyDesignTokens(designTokens: DyteDesignTokens) {
    indicatorImageView.imageTintList = ColorStateList.valueOf(designTokens.colors.status.danger)
    indicatorTextView.setTextColor(designTokens.colors.status.danger)
  }

  private val meetingRecordingEventsListener = object : DyteRecordingEventsListener {
    override fun onMeetingRecordingEnded() {
      super.onMeetingRecordingEnded()
      setVisible(false)
    }

    override fun onMeetingRecordingStarted() {
      super.onMeetingRecordingStarted()
      setVisible(true)
    }

  }

  override fun onDetachedFromWindow() {
    // The listener is unregistered before the reference is cleared, so the client stops calling
    // back into a detached view.
    meeting?.removeRecordingEventsListener(meetingRecordingEventsListener)
    meeting = null
    super.onDetachedFromWindow()
  }

}
