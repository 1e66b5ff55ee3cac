/*
 * Shows how long the meeting has been running. activate parses the meeting's start timestamp and
 * starts a one-second timer. Each tick recomputes the elapsed time from the wall clock, so the
 * display does not drift. onDetachedFromWindow cancels the timer and drops the client. Theme
 * colours come from the tokens unless the layout XML sets the background or text colour, and
 * applyDesignTokens overrides both unconditionally.
 */
package dyte.io.uikit.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.CountDownTimer
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import dyte.io.uikit.R
import dyte.io.uikit.token.DyteBorderRadiusToken
import dyte.io.uikit.token.DyteDesignTokens
import dyte.io.uikit.tokens
import dyte.io.uikit.utils.DateTimeUtils
import dyte.io.uikit.utils.ViewUtils
import dyte.io.uikit.utils.getDisplayDensity

import io.evbenor.core.DyteMobileClient

class DyteClockView : AppCompatTextView {
  private var meeting: DyteMobileClient? = null
  private var meetingStartTimestampInMillis: Long? = null
  /**
   * A countdown from Long.MAX_VALUE in practice never reaches onFinish, so it works as an endless
   * 1000 ms ticker.
   */
  private val timer =
      object : CountDownTimer(Long.MAX_VALUE, 1000) {
        override fun onFinish() {}

        override fun onTick(millisUntilFinished: Long) {
          updateState(meetingStartTimestampInMillis)
        }
      }

  constructor(context: Context) : super(context) {
    init(null, 0)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(attrs, 0)
  }

  private fun applyBackground(designTokens: DyteDesignTokens) {
    background =
        GradientDrawable().apply {
          setColor(designTokens.colors.background.shade900)

          cornerRadius =
              designTokens.borderRadius.getRadius(DyteBorderRadiusToken.BorderRadiusSize.ONE, this@DyteClockView.getDisplayDensity()).toFloat()
        }
  }

  private fun applyTextColor(designTokens: DyteDesignTokens) {
    setTextColor(designTokens.colors.text.onBackground.shade700)
  }

  private fun calculateMeetingElapsedTimeInMillis(meetingStartTimestampInMillis: Long): Long {
    return System.currentTimeMillis() - meetingStartTimestampInMillis
  }

  /**
   * Token styling is applied only for attributes the XML leaves unset. recycle runs in finally, so
   * the TypedArray is released even if a check throws.
   */
  private fun init(attrs: AttributeSet?, defStyle: Int) {
    setSingleLine()
    context
        .obtainStyledAttributes(
            attrs, R.styleable.DyteClockView, defStyle, 0)
        .run {
          try {
            if (!ViewUtils.isBackgroundAttributeSet(this, R.styleable.DyteClockView_android_background)) {
              applyBackground(tokens)
            }

            if (!ViewUtils.isTextColorAttributeSet(this, R.styleable.DyteClockView_android_textColor)) {
              applyTextColor(tokens)
            }
          } finally {
            recycle()
          }
        }
  }

  /**
   * Shows 00:00 when the start time is unknown or lies in the future. For example, a start
   * timestamp 5 s ahead of the device clock gives -5000 ms.
   */
  private fun updateState(meetingStartedTimestampInMillis: Long?) {
    if (meetingStartedTimestampInMillis == null) {
      text = DEFAULT_ELAPSED_TIME
      return
    }

    val elapsedTimeInMillis =
        calculateMeetingElapsedTimeInMillis(meetingStartedTimestampInMillis)

    if (elapsedTimeInMillis < 0) {
      text = DEFAULT_ELAPSED_TIME
      return
    }

    text = DateTimeUtils.durationInMillisToHumanReadableFormat(elapsedTimeInMillis)
  }

  /**
   * The text is updated at once, so the view is correct before the first tick. The timer is
   * started only here, so a view that was detached stays frozen until activate is called again.
   */
  fun activate(meeting: DyteMobileClient) {
    this@DyteClockView.meeting = meeting
    this@DyteClockView.meetingStartTimestampInMillis =
        DateTimeUtils.isoDateTimeToUnixTimestamp(meeting.meta.meetingStartedTimestamp)

    updateState(meetingStartTimestampInMillis)
    timer.start()
  }

  fun applyDesignTokens(designTokens: DyteDesignTokens) {
    applyBackground(designTokens)
    applyTextColor(designTokens)
  }

  /**
   * Cancelling the timer stops ticks from updating a view that is no longer attached.
   */
  override fun onDetachedFromWindow() {
    this.meeting = null
    timer.cancel()
    super.onDetachedFromWindow()
  }

  companion object {
    private const val DEFAULT_ELAPSED_TIME = "00:00"
  }
}
