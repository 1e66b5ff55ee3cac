/*
 * Forwards only the DyteError half of the pair to the optional callback; the Exception is not
 * passed on.
 */
package io.evbenor.core.controllers

import io.evbenor.core.DyteError

internal fun Controller.notifyInitFailedWithPair(
    onInitFailed: ((DyteError) -> Unit)?,
    errorPair: Pair<Exception, DyteError>
) {

    onInitFailed?.invoke(errorPair.second)

}
