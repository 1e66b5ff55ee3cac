package io.evbenor.core.platform

import kotlinx.serialization.json.JsonObject

/** A web page the SDK talks to in JSON messages, such as a plugin's. */
interface IDyteWebView {
    /** The platform's view, to be shown by the app. */
    val view: Any

    fun loadURL(url: String)

    /** Hands the page a message. */
    fun submitEvent(payload: JsonObject)

    /** Gets each message the page sends. */
    fun setListener(listener: (JsonObject) -> Unit)
}
