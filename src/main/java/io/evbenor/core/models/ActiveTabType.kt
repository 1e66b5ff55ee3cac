package io.evbenor.core.models

/** What a spotlit tab shows. */
enum class ActiveTabType {
    SCREENSHARE,
    PLUGIN,
}
