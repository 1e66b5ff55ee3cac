package io.evbenor.core.controllers

/**
 * The meeting's remote feature flags. No flag service answers here, so every flag reads as unset
 * (""), which leaves each flagged behaviour at its default.
 */
internal class FeatureFlagService {
    fun getConfigValue(key: String): String = ""
}
