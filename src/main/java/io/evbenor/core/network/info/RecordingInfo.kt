package io.evbenor.core.network.info

/** A recording the server runs, by its id. */
data class RecordingInfo(val id: String)
