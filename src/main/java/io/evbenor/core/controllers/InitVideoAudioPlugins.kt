package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.plugins.PluginChatSender

internal suspend fun Controller.initVideoAudioPlugins(participantInfo: ParticipantInfo) {
    plugins = initPluginsFeature(
        useHive,
        featureFlagService,
        internalEventEmitter,
        participantInfo.presetInfo.permissions.plugins,
        chatController as PluginChatSender, _eventController
    )
    pluginsController = plugins.pluginsController
    pluginsController.copy(pluginsEventsListener)
    pluginsEventsListener = pluginsController
}
