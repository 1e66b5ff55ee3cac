/*
 * Names the file and the room that an upload URL is asked for.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PresignedUrlRequest(val fileName: String, val roomUUID: String)
