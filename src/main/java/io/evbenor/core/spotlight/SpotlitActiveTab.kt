/*
 * Pairs a spotlighting user's id with an ActiveTab; equality compares both fields.
 */
package io.evbenor.core.spotlight

internal data class SpotlitActiveTab(val spotlighterUserId: String, val activeTab: ActiveTab)
