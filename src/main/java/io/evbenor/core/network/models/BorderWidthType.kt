/*
 * Names the border thickness levels that a preset's design tokens pick from.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
enum class BorderWidthType { NONE, THIN, FAT }
