/*
 * kotlinx.serialization model holding one required action string, with no default value.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModelV2(val action: String)
