package io.evbenor.core.feat

import android.webkit.WebView
import io.evbenor.core.platform.IDyteWebView
import io.evbenor.core.plugins.PluginsController
import kotlinx.coroutines.launch

/**
 * A plugin: a web page that everyone in the meeting sees once someone opens it. activate and
 * deactivate return at once; the plugin listeners hear the outcome.
 */
class DytePlugin internal constructor(
    val id: String,
    val name: String,
    val description: String?,
    val picture: String?,
    val baseURL: String,
    private val pluginsController: PluginsController,
) {
    /** The peer id of whoever opened it; null while it is closed. */
    @Volatile
    var enabledBy: String? = null
        internal set

    val isActive: Boolean get() = enabledBy != null

    internal val webView: IDyteWebView by lazy { pluginsController.createWebView(this) }

    /** The plugin's page. Read it on the main thread. */
    val pluginView: WebView get() = webView.view as WebView

    fun activate() {
        pluginsController.serialScope.launch { pluginsController.activate(this@DytePlugin) }
    }

    fun deactivate() {
        pluginsController.serialScope.launch { pluginsController.deactivate(this@DytePlugin) }
    }
}
