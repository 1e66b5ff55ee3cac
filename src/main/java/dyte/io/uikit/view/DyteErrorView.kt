/*
 * Defines a vertical, centered view inflated from view_dyte_error. refresh fills in the message
 * and wires the button.
 */
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dyte.io.uikit.R

/** Tells that the meeting failed, with the reason and a button that runs the given action. */
class DyteErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val messageTextView: TextView
    private val actionButton: Button

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Inflates into this view itself, so the two lookups below find children of this view.
        inflate(context, R.layout.view_dyte_error, this)
        messageTextView = findViewById(R.id.textview_dyte_error_message)
        actionButton = findViewById(R.id.button_dyte_error_action)
    }

    /**
     * May be called again. Each call replaces the message and the click listener, and every tap
     * runs the latest action.
     */
    fun refresh(e: Exception, action: () -> Unit) {
        messageTextView.text = e.localizedMessage
        actionButton.setOnClickListener { action() }
    }
}
