package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.feat.DytePlugins
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.plugins.PluginChatSender
import io.evbenor.core.plugins.PluginsController

/**
 * Builds the plugins feature once the room-node socket is set up. Plugins travel over the room
 * node in Hive and mediasoup meetings alike, and no flag or internal event changes them; those
 * arguments are taken as the caller gives them.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun IControllerContainer.initPluginsFeature(
    useHive: Boolean,
    featureFlagService: FeatureFlagService,
    internalEventEmitter: EventEmitter<InternalEvents>,
    permissions: PluginPermissions,
    chatSender: PluginChatSender,
    eventController: IEventController,
): DytePlugins {
    val pluginsController = PluginsController(this, permissions, chatSender, eventController)
    pluginsController.init()
    return DytePlugins(pluginsController)
}
