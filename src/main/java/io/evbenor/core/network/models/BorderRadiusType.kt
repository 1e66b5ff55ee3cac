/*
 * Names the corner rounding levels that a preset's design tokens pick from.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
enum class BorderRadiusType { SHARP, ROUNDED, EXTRA_ROUNDED, CIRCULAR }
