/*
 * Formats the SDK's log lines and writes them to the Android log. Every level-specific method
 * funnels into log. That method appends the attributes map, then the UI kit tag once
 * setUiKitSdkInfo has set it, then any stack trace. uiKitInfo is the only shared state; while it
 * is empty, no tag is added.
 */
package io.evbenor.core.observability

import android.util.Log

/** The SDK's log, written to the Android log under the tag "DyteLogger". */
object DyteLogger {
    private const val TAG = "DyteLogger"
    /**
     * Empty until setUiKitSdkInfo runs; each later call replaces it.
     */
    private var uiKitInfo = ""

    fun setUiKitSdkInfo(name: String, version: String) {
        uiKitInfo = "$name@$version"
    }

    /**
     * Each level offers three forms: message only, message with a throwable, and message with
     * attributes. Callers cannot pass both a throwable and attributes.
     */
    fun info(message: String) = log(Log.INFO, message, null, null)
    fun info(message: String, throwable: Throwable) = log(Log.INFO, message, throwable, null)
    fun info(message: String, attributes: Map<String, Any?>) = log(Log.INFO, message, null, attributes)

    fun debug(message: String) = log(Log.DEBUG, message, null, null)
    fun debug(message: String, throwable: Throwable) = log(Log.DEBUG, message, throwable, null)
    fun debug(message: String, attributes: Map<String, Any?>) = log(Log.DEBUG, message, null, attributes)

    fun warn(message: String) = log(Log.WARN, message, null, null)
    fun warn(message: String, throwable: Throwable) = log(Log.WARN, message, throwable, null)
    fun warn(message: String, attributes: Map<String, Any?>) = log(Log.WARN, message, null, attributes)

    fun error(message: String) = log(Log.ERROR, message, null, null)
    fun error(message: String, throwable: Throwable) = log(Log.ERROR, message, throwable, null)
    fun error(message: String, attributes: Map<String, Any?>) = log(Log.ERROR, message, null, attributes)

    private fun log(priority: Int, message: String, throwable: Throwable?, attributes: Map<String, Any?>?) {
        val text = buildString {
            append(message)
            // A null or empty map adds nothing. For example, mapOf("id" to 3) appends " {id=3}",
            // which is Map's toString.
            if (!attributes.isNullOrEmpty()) append(' ').append(attributes)
            if (uiKitInfo.isNotEmpty()) append(" [").append(uiKitInfo).append(']')
            // The trace goes after a newline, so the message and its attributes stay on the first
            // line.
            if (throwable != null) append('\n').append(Log.getStackTraceString(throwable))
        }
        // Log.println takes the priority as given, so each level lands under the same "DyteLogger"
        // tag.
        Log.println(priority, TAG, text)
    }
}
