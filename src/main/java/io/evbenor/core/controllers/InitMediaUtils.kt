/*
 * Initializes the provider's platform media utilities, suspending until that init returns.
 */
package io.evbenor.core.controllers

internal suspend fun Controller.initMediaUtils() {
    platformUtilsProvider.mediaUtils.init()
}
