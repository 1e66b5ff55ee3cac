package io.evbenor.core.listeners

import io.evbenor.core.feat.DytePlugin

/** Plugins opened and closed in the meeting, and a plugin page asking for a file. */
interface DytePluginEventsListener : EventListener {
    fun onPluginActivated(plugin: DytePlugin) {}

    fun onPluginDeactivated(plugin: DytePlugin) {}

    fun onPluginFileRequest(plugin: DytePlugin) {}
}
