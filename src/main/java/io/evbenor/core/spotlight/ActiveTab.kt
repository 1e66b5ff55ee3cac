/*
 * Holds which tab is spotlit, its type, and the user sharing it.
 */
package io.evbenor.core.spotlight

import io.evbenor.core.models.ActiveTabType

data class ActiveTab(val id: String, val type: ActiveTabType, val userId: String)
