/*
 * Lists every plugin of the meeting in the shared list sheet, one row each, built with
 * addActionRow. An inactive plugin gets Open. An active one gets Close only when the local user
 * may close plugins, and otherwise gets no button. Activation and deactivation events rebuild the
 * whole list. The listener lives from onViewCreated to onDestroyView.
 */
package dyte.io.uikit.screens.plugins

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dyte.io.uikit.DyteUIKitBuilder
import dyte.io.uikit.R
import dyte.io.uikit.screens.participant.addActionRow
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DytePluginEventsListener

/**
 * The plugins sheet: each plugin the user may open, opened for everyone with a tap; an open one
 * closes with a tap where the user may close plugins. The grid shows an open plugin's page.
 */
class DytePluginsBottomSheet : BottomSheetDialogFragment() {
    private val meeting: DyteMobileClient by lazy { DyteUIKitBuilder.meeting }
    private lateinit var rows: LinearLayout

    /**
     * Both events change a plugin's isActive, so both rebuild the rows and their buttons.
     */
    private val pluginEventsListener = object : DytePluginEventsListener {
        override fun onPluginActivated(plugin: DytePlugin) = refresh()
        override fun onPluginDeactivated(plugin: DytePlugin) = refresh()
    }

    override fun getTheme(): Int = R.style.AppBottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bottom_sheet_dyte_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvSheetTitle).setText(R.string.dyte_plugins)
        rows = view.findViewById(R.id.llSheetRows)
        // Builds once before the listener is added, so the sheet shows the current state straight
        // away.
        refresh()
        meeting.addPluginEventsListener(pluginEventsListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        meeting.removePluginEventsListener(pluginEventsListener)
    }

    private fun refresh() {
        rows.removeAllViews()
        // Read once per refresh and used for every active plugin in this pass.
        val canClose = meeting.localUser.permissions.plugins.canClose
        meeting.plugins.all.forEach { plugin ->
            val action = when {
                // Any inactive plugin gets Open, whatever the close permission says.
                !plugin.isActive -> "Open" to { plugin.activate() }
                canClose -> "Close" to { plugin.deactivate() }
                else -> null
            }
            addActionRow(rows, plugin.name, action)
        }
    }
}
