package io.evbenor.core.platform

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A WebView whose page talks JSON with the SDK: the page sends with
 * `window.DyteWebView.postMessage(json)`, and gets the SDK's messages as `message` events on window.
 * It is made on the main thread, and used there.
 */
@SuppressLint("SetJavaScriptEnabled")
internal class DyteAndroidWebView(provider: IDytePlatformUtilsProvider) : IDyteWebView {
    private val webView = WebView(provider.platformUtils.activity as Context)
    private var listener: ((JsonObject) -> Unit)? = null

    override val view: Any get() = webView

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(message: String) {
                val json = try {
                    Json.parseToJsonElement(message).jsonObject
                } catch (e: Exception) {
                    return
                }
                webView.post { listener?.invoke(json) }
            }
        }, "DyteWebView")
    }

    override fun loadURL(url: String) {
        webView.loadUrl(url)
    }

    override fun submitEvent(payload: JsonObject) {
        webView.evaluateJavascript("window.postMessage($payload, '*');", null)
    }

    override fun setListener(listener: (JsonObject) -> Unit) {
        this.listener = listener
    }
}
