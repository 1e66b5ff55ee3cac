package io.evbenor.media.hive.handlers

/** The codec a producer is to send ("VP8", "opus"), matched against the offer's codec names. */
data class HiveCodecOptions(val codec: String, val graph: String? = null)
