package dyte.io.uikit.screens.participant

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dyte.io.uikit.R
import dyte.io.uikit.utils.ViewUtils

/**
 * Adds a row (layout list_item_dyte_action_row) to [rows]: a title and up to two actions, each a
 * label and what a tap does; an action not given is hidden. The participants, plugins and polls
 * sheets list their entries with it.
 */
internal fun addActionRow(
    rows: LinearLayout,
    title: String,
    action: Pair<String, () -> Unit>? = null,
    secondAction: Pair<String, () -> Unit>? = null
) {
    val row = LayoutInflater.from(rows.context).inflate(R.layout.list_item_dyte_action_row, rows, false)
    row.findViewById<TextView>(R.id.tvActionRowTitle).text = title
    bindAction(row.findViewById(R.id.btnActionRowFirst), action)
    bindAction(row.findViewById(R.id.btnActionRowSecond), secondAction)
    rows.addView(row)
}

private fun bindAction(button: Button, action: Pair<String, () -> Unit>?) {
    if (action == null) {
        ViewUtils.gone(button)
        return
    }
    button.text = action.first
    button.setOnClickListener { action.second() }
}
