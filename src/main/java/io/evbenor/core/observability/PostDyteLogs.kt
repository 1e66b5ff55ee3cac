package io.evbenor.core.observability

import kotlinx.serialization.Serializable

/** A batch of log lines for the logs service. */
@Serializable
data class PostDyteLogs(val logs: List<String>)
