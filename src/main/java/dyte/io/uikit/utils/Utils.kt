/*
 * Collects stateless UI helpers. They format an elapsed span as zero-padded MM:SS or HH:MM:SS,
 * either from a past epoch-millisecond time or from two timestamp strings. They also derive
 * two-letter initials from a name, convert integers to density-scaled pixels, and format the
 * current UTC time as a string. The rest size a dialog to a share of screen width and show a
 * themed short Snackbar. No state is kept between calls, and the helpers that need the clock or
 * the system display metrics read them fresh on each call.
 */
package dyte.io.uikit.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.material.snackbar.Snackbar

import dyte.io.uikit.R
import dyte.io.uikit.token.DyteBorderRadiusToken

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

internal object Utils {
    /**
     * Will get time difference from your current time
     *
     * @param startTime start time to be used.
     * @return Difference between current time and start time.
     */
    fun getDiff(startTime: Long): String {
        // The absolute value gives a future startTime the same result as one equally far in the
        // past. The span is then split into whole seconds (0–59) and whole minutes.
        val mills: Int = abs(System.currentTimeMillis() - startTime).toInt()
        val secs = mills / 1000 % 60
        val mins = (mills - secs) / 1000 / 60
        var sec_str: String = (secs).toString()

        if (secs < 10) {
            sec_str = "0$sec_str"
        }

        var min_str: String = (mins).toString()
        var hour_str = ""

        // Under an hour the output is MM:SS, e.g. 65,000 ms gives secs 5, mins 1 and 01:05. From
        // 60 minutes on, the minutes are split into hours and a remainder, e.g. 3,725,000 ms gives
        // mins 62, hours 1 and 01:02:05.
        if (mins < 10) {
            min_str = "0$min_str"
        } else if (mins >= 60) {
            val hours = mins / 60
            // With ten or more hours only the bare hour count is returned, with no minutes or
            // seconds.
            if (hours >= 10) {
                return hours.toString()
            }

            hour_str = "0$hours"
            val minsInMinutes = mins - hours * 60
            min_str = if (minsInMinutes >= 10) {
                "$minsInMinutes"
            } else {
                "0$minsInMinutes"
            }
        }

        var output = "$min_str:$sec_str"
        if (hour_str.isNotEmpty()) {
            output = "$hour_str:$output"
        }

        return output
    }

    /**
     * Will get time difference based on both times
     *
     * @param endTime end time to be used.
     * @param startTime start time to be used.
     * @return Difference between start time and end time.
     */
    @Throws(ParseException::class)
    fun getDiff(startTime: String, endTime: String): String {

        // Both strings must match this pattern, or parse throws ParseException. Both are read with
        // the same formatter.
        val format = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
        )

        val startDate = requireNotNull(format.parse(startTime))
        val endDate = requireNotNull(format.parse(endTime))

        // From here the formatting is the same as in the single-argument version, so the same
        // padding and hour rules apply.
        val mills: Int = abs(startDate.time - endDate.time).toInt()
        val secs = mills / 1000 % 60
        val mins = (mills - secs) / 1000 / 60
        var sec_str: String = (secs).toString()

        if (secs < 10) {
            sec_str = "0$sec_str"
        }

        var min_str: String = (mins).toString()
        var hour_str = ""

        if (mins < 10) {
            min_str = "0$min_str"
        } else if (mins >= 60) {
            val hours = mins / 60
            if (hours >= 10) {
                return hours.toString()
            }

            hour_str = "0$hours"
            val minsInMinutes = mins - hours * 60
            min_str = if (minsInMinutes >= 10) {
                "$minsInMinutes"
            } else {
                "0$minsInMinutes"
            }
        }

        var output = "$min_str:$sec_str"
        if (hour_str.isNotEmpty()) {
            output = "$hour_str:$output"
        }

        return output
    }

    /**
     * Examples: blank or whitespace-only input gives NN, "a" gives A, and "alice" gives AL. "john
     * ronald smith" gives JS, taken from the first and last space-separated words. The result is
     * upper-cased in the default locale.
     */
    fun getInitialsFromName(name: String): String {
        val trimmedName = name.trim()

        if (trimmedName.isBlank()) return "NN"

        return if (trimmedName.length < 2) {
            trimmedName.first().toString()
        } else {
            val words = trimmedName.split(" ")
            if (words.size >= 2) {
                val firstName = words.first()
                val lastName = words.last()
                "" + firstName.first() + lastName.first() // initials using first name's and last name's first alphabet
            } else {
                words.first().substring(0, 2) // name with greater than one character
            }
        }.uppercase(Locale.getDefault())
    }

    /**
     * Calculates px value based on density for Int
     *
     * @return pixel value.
     */
    val Int.px:Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Formats the current instant in UTC with the same pattern that getDiff(String, String)
     * parses.
     */
    fun getUtcTimeNow(): String {
        val sdf =
            SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"
            )
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Sets the dialog window to a percentage of the full screen width with wrapped height, e.g. 80
     * on a 1080 px wide display gives 864 px. It does nothing if the dialog or its window does not
     * exist yet.
     */
    fun DialogFragment.setWidthPercent(percentage: Int) {
        val dm = Resources.getSystem().displayMetrics
        val rect = dm.run { Rect(0, 0, widthPixels, heightPixels) }
        val percent = percentage.toFloat() / 100
        val dialogWidth = rect.width() * percent
        dialog?.window?.setLayout(dialogWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Shows a short Snackbar on the given view. The receiver Context is used only to resolve the
     * background colour.
     */
    fun Context.showToast(view: View, message: String) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
        // Centring and the 50 px side margins apply only when the Snackbar's layout params are
        // FrameLayout params; otherwise its default placement is kept.
        if (snackbar.view.layoutParams is FrameLayout.LayoutParams) {
            val params = snackbar.view.layoutParams as FrameLayout.LayoutParams
            val margin = 50
            params.setMargins(margin, 0, margin, 0)

            params.gravity = Gravity.CENTER
            snackbar.view.layoutParams = params
        }
        val textView =
            snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        // A rounded colorPrimary50 background is paired with white message text.
        ViewUtils.setBackground(snackbar.view, DyteBorderRadiusToken.Rounded, ContextCompat.getColor(this, R.color.colorPrimary50))
        textView.setTextColor(Color.WHITE)

        snackbar.show()
    }
}
