package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

/**
 * brand and background map a shade ("300".."1000") to a colour string such as "#2160FD".
 */
@Serializable
data class UserPresetDesignColors(
    val brand: Map<String, String>,
    val background: Map<String, String>,
    val danger: String,
    val text: String,
    val textOnBrand: String,
    val success: String,
    val videoBg: String,
    val warning: String,
)
