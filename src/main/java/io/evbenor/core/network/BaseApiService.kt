package io.evbenor.core.network

import kotlinx.serialization.json.Json

/** What the REST services share: one Json that skips fields a model does not declare. */
internal abstract class BaseApiService {
    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
