package io.evbenor.core.media

/** What a producer sends; its name keys the Hive engine's producers. */
enum class ProducerType {
    CAM,
    MIC,
    SCREENSHARE_VIDEO,
    SCREENSHARE_AUDIO;

    companion object {
        /** The names the Hive engine's produce request uses for the same types. */
        val Audio = MIC
        val Screenshare = SCREENSHARE_VIDEO
    }
}
