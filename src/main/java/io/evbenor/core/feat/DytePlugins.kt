package io.evbenor.core.feat

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.PublicAPIEmitter
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.plugins.PluginsController

/** The plugins the user may open (all) and those open in the meeting now (active). */
class DytePlugins internal constructor(
    internal val pluginsController: PluginsController,
) : PublicAPIEmitter<DytePluginEventsListener>() {
    override val emitterSuperClass: EventEmitter<DytePluginEventsListener> = pluginsController

    val all: List<DytePlugin> get() = pluginsController.allPlugins

    val active: List<DytePlugin> get() = pluginsController.activePlugins
}
