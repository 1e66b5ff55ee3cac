/*
 * Wraps an error-or-null callback as a function object and passes each result unchanged to
 * onResult.
 */
package dyte.io.uikit.screens.chat

import io.evbenor.core.DyteError

internal class PrivateFileMessageResultHandler(
    private val onResult: (DyteError?) -> Unit
) : (DyteError?) -> Unit {
    override fun invoke(e: DyteError?) {
        onResult(e)
    }
}
