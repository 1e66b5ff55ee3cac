/*
 * Builds plugins from the preset's plugin permissions and installs their controller as the plugin
 * event listener.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

internal suspend fun Controller.initVideoAudioPlugins(participantInfo: ParticipantInfo) {
    plugins = initPluginsFeature(
        useHive,
        featureFlagService,
        internalEventEmitter,
        participantInfo.presetInfo.permissions.plugins,
        chatController, _eventController
    )
    pluginsController = plugins.pluginsController
    // This runs before the reassignment below so that copy receives the previous listener rather
    // than the controller itself.
    pluginsController.copy(pluginsEventsListener)
    pluginsEventsListener = pluginsController
}
