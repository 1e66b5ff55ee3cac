/*
 * Initializes the SFU utilities as the backend chosen by useHive; if the object has the other
 * type, the cast throws ClassCastException.
 */
package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteHive
import io.evbenor.core.media.IDyteMediaSoupUtils

internal fun Controller.initVideoAudioUtils() {
    if (useHive) {
        (_sfuUtils as IDyteHive).init()
    } else {
        (_sfuUtils as IDyteMediaSoupUtils).init(this)
    }
}
