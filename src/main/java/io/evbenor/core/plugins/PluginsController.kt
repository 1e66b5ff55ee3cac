package io.evbenor.core.plugins

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.IEventController
import io.evbenor.core.events.EventEmitter
import io.evbenor.core.feat.DytePlugin
import io.evbenor.core.listeners.DytePluginEventsListener
import io.evbenor.core.network.info.PluginPermissions
import io.evbenor.core.network.models.PluginData
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.platform.IDyteWebView
import io.evbenor.core.socket.SocketMessageEventListener
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.InboundMeetingEvent
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginDisabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEnabled
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPluginEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The meeting's plugins. A plugin is opened for everyone: the opener tells the room node, which
 * tells the others, and each client loads the plugin's page in its own web view. The page may
 * send chat messages and ask for a file; room-node plugin events for an open plugin are handed to
 * its page.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal class PluginsController(
    private val controllerContainer: IControllerContainer,
    private val permissions: PluginPermissions,
    private val chatSender: PluginChatSender,
    private val eventController: IEventController,
) : EventEmitter<DytePluginEventsListener>() {
    internal val serialScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    private val plugins = CopyOnWriteArrayList<DytePlugin>()

    val allPlugins: List<DytePlugin> get() = plugins.toList()

    val activePlugins: List<DytePlugin> get() = plugins.filter { it.isActive }

    /** Loads the plugins the user may open and follows the room node's plugin events. */
    suspend fun init() {
        try {
            controllerContainer.apiClient.getPlugins().data.plugins.forEach { plugins.add(toPlugin(it)) }
        } catch (e: Exception) {
            DyteLogger.error("DytePlugins::load::failed", e)
        }
        val socket = controllerContainer.roomNodeSocketService
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_PLUGIN_ENABLED, listener { event ->
            val payload = event.payload as WebSocketPluginEnabled
            val plugin = findOrFetch(payload.id)
            if (plugin != null && !plugin.isActive) open(plugin, payload.enabledBy)
        })
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_PLUGIN_DISABLED, listener { event ->
            plugins.find { it.id == (event.payload as WebSocketPluginDisabled).id && it.isActive }?.let { close(it) }
        })
        val toPage = listener { event ->
            val payload = (event.payload as WebSocketPluginEvent).payload
            val id = payload["id"]?.jsonPrimitive?.contentOrNull
            plugins.find { it.id == id && it.isActive }?.let { withContext(Dispatchers.Main) { it.webView.submitEvent(payload) } }
        }
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_PLUGIN_EVENT, toPage)
        socket.addMessageEventListener(InboundMeetingEventType.WEB_SOCKET_PLUGIN_DATA, toPage)
    }

    /** Opens the plugin for everyone; refused without the launch permission. */
    suspend fun activate(plugin: DytePlugin) {
        if (!permissions.canLaunch) {
            DyteLogger.warn("DytePlugin::activate::not permitted")
            return
        }
        if (plugin.isActive) return
        try {
            val peerId = controllerContainer.metaController.getPeerId()
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.ENABLE_PLUGIN,
                buildJsonObject { put("id", plugin.id); put("enabledBy", peerId) },
            )
            open(plugin, peerId)
        } catch (e: Exception) {
            DyteLogger.error("DytePlugin::activate::failed", e)
        }
    }

    /** Closes the plugin for everyone; refused without the close permission. */
    suspend fun deactivate(plugin: DytePlugin) {
        if (!permissions.canClose) {
            DyteLogger.warn("DytePlugin::deactivate::not permitted")
            return
        }
        if (!plugin.isActive) return
        try {
            controllerContainer.roomNodeSocketService.sendMessage(
                OutboundMeetingEventType.DISABLE_PLUGIN,
                buildJsonObject { put("id", plugin.id) },
            )
            close(plugin)
        } catch (e: Exception) {
            DyteLogger.error("DytePlugin::deactivate::failed", e)
        }
    }

    /** Made on the main thread, the first time the plugin's view is needed. */
    fun createWebView(plugin: DytePlugin): IDyteWebView =
        controllerContainer.platformUtilsProvider.createWebView().also { webView ->
            webView.setListener { message -> onPageMessage(plugin, message) }
        }

    /** The page is opened with a token the server gives for this plugin in this room. */
    private suspend fun open(plugin: DytePlugin, enabledBy: String) {
        try {
            val token = controllerContainer.apiClient.authorizePlugin(plugin.id).data.token
            val url = "${plugin.baseURL}?auth=$token&pluginId=${plugin.id}&backend=${controllerContainer.apiClient.getApiBaseUrl()}"
            withContext(Dispatchers.Main) { plugin.webView.loadURL(url) }
            plugin.enabledBy = enabledBy
            emitEvent { it.onPluginActivated(plugin) }
            eventController.triggerEvent(DyteEventType.OnPluginsUpdates(activePlugins))
        } catch (e: Exception) {
            DyteLogger.error("DytePlugin::open::failed", e)
        }
    }

    private suspend fun close(plugin: DytePlugin) {
        plugin.enabledBy = null
        withContext(Dispatchers.Main) { plugin.webView.loadURL("about:blank") }
        emitEvent { it.onPluginDeactivated(plugin) }
        eventController.triggerEvent(DyteEventType.OnPluginsUpdates(activePlugins))
    }

    /** A page's {type: "chatMessage", message} goes to the chat; {type: "fileRequest"} to the listeners. */
    private fun onPageMessage(plugin: DytePlugin, message: JsonObject) {
        when (message["type"]?.jsonPrimitive?.contentOrNull) {
            "chatMessage" -> message["message"]?.jsonPrimitive?.contentOrNull?.let { text ->
                serialScope.launch { chatSender.sendTextMessageFromPlugin(text) }
            }
            "fileRequest" -> emitEvent { it.onPluginFileRequest(plugin) }
        }
    }

    /** A plugin someone else opened may not be among this user's; its details are fetched. */
    private suspend fun findOrFetch(id: String): DytePlugin? =
        plugins.find { it.id == id } ?: try {
            toPlugin(controllerContainer.apiClient.getPluginDetails(id).data.plugin).also { plugins.add(it) }
        } catch (e: Exception) {
            DyteLogger.error("DytePlugin::details::failed", e)
            null
        }

    private fun toPlugin(data: PluginData) =
        DytePlugin(data.id, data.name, data.description, data.picture, data.baseURL, this)

    /** Room-node events are handled one at a time on this controller's thread. */
    private fun listener(handle: suspend (InboundMeetingEvent) -> Unit) = object : SocketMessageEventListener {
        override suspend fun onMessageEvent(event: InboundMeetingEvent) {
            serialScope.launch { handle(event) }
        }
    }
}
