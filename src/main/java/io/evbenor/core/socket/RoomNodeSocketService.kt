/*
 * Connects a client to a room node over a socket.io-style Socket, sends outbound meeting events as
 * acknowledged JSON messages, and routes inbound server messages to listeners and to media
 * consumer handling. init must run before connect or any send, because it builds the query-string
 * URL and the Socket that the other methods use; refreshUrl rebuilds that Socket for a new peer
 * id. Outbound sends and listener changes go through serialScope, while inbound messages are
 * parsed one at a time on a separate single-parallelism scope. Connection callbacks and parsed
 * messages are forwarded to one SocketEventManager, and a kick event sets a flag that silences
 * later inbound messages.
 */
package io.evbenor.core.socket

import io.evbenor.core.ControllerScopeProvider
import io.evbenor.core.DyteError
import io.evbenor.core.Result
import io.evbenor.core.SocketErrorCode
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.authToken
import io.evbenor.core.controllers.meetingId
import io.evbenor.core.controllers.peerId
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.network.info.MeetingSessionInfo
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.events.InboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.BasePayloadModel
import io.evbenor.core.socket.events.payloadmodel.OutboundMeetingEvents
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerModel
import io.evbenor.socketio.ExternalLogger
import io.evbenor.socketio.Logger
import io.evbenor.socketio.engine.asString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class RoomNodeSocketService(val controllerContainer: IControllerContainer) :
    ControllerScopeProvider(), IRoomNodeSocketService {

    /**
     * Set only by handleKicked; once true, the inbound handler returns before parsing, and nothing
     * in this class resets it.
     */
    private var isKicked = false

    /**
     * Set by the manager's reconnect callback and cleared by the next connect callback, so that
     * connect is logged as a reconnection rather than a first connection.
     */
    private var isSocketInReconnectState: Boolean = false

    /**
     * Each instance owns its own serial scope for inbound message handling.
     */
    private var socketSerialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "SocketSerialScope"))

    /**
     * Assigned by init (through createSocket) and replaced by refreshUrl; connect and the send
     * methods use it without an isInitialized check, so they require init to have run, while
     * disconnect checks first.
     */
    private lateinit var socket: Socket
    /**
     * Stored by init so refreshUrl can rebuild the link; calling refreshUrl before init throws
     * because this lateinit is still unset.
     */
    private lateinit var roomNodeUrl: String

    /**
     * Holds connection and message listeners; it survives socket replacement in refreshUrl because
     * each new Socket's callbacks submit to this same instance.
     */
    private val socketEventManager = SocketEventManager()

    /**
     * Runs on serialScope's context: sets the meeting title, stores the link, builds the URL and
     * Socket, and installs the logging bridge, but does not connect.
     */
    suspend fun init(meetingSessionData: MeetingSessionInfo) {
        DyteLogger.debug(message = "RoomNodeSocketService::init::")
        withContext(serialScope.coroutineContext) {
            controllerContainer.metaController.setMeetingTitle(meetingSessionData.title)
            roomNodeUrl = meetingSessionData.roomNodeLink

            // With link L the result is L?roomURL=...&peerId=...&authToken=...&version=0.5.0, in
            // HashMap iteration order; the same values also go into the options map below.
            val queryParams = getRoomSocketLinkQueryParams(
                roomNodeUrl,
                controllerContainer.metaController.peerId,
                controllerContainer.metaController.meetingId,
                controllerContainer.metaController.authToken
            )
            socket =
                createSocket(queryParams, hashMapOf("roomURL" to controllerContainer.metaController.meetingId,
                    "peerId" to controllerContainer.metaController.peerId,
                    "authToken" to controllerContainer.metaController.authToken,
                    "version" to "0.5.0"))

            // Routes the socket library's log calls into DyteLogger; error-level messages are
            // written through DyteLogger.debug, and error and warn pass the cause only when it is
            // non-null.
            Logger.setExternalLogger(object : ExternalLogger{

                override fun debug(message: String) {
                    DyteLogger.debug(message)
                }

                override fun error(
                    message: String,
                    cause: Throwable?
                ) {
                    if (cause != null) DyteLogger.debug(message, cause) else DyteLogger.debug(message)
                }

                override fun info(message: String) {
                    DyteLogger.info(message)
                }

                override fun warn(
                    message: String,
                    cause: Throwable?
                ) {
                    if (cause != null) DyteLogger.warn(message, cause) else DyteLogger.warn(message)
                }
            })
        }
    }

    /**
     * Skips socket.connect when isConnected reports true, so repeated calls do not connect again.
     */
    override suspend fun connect() {
        withContext(serialScope.coroutineContext) {
            if (!socket.isConnected()) {
                socket.connect()
            }
        }
    }

    /**
     * Wraps type and payload with createEventData, emits them as a SEND_MESSAGE event and suspends
     * for the acknowledgement. A null ack throws, a non-String ack fails the cast, and, unlike
     * sendPacket, a "NO ACK" reply is returned as an ordinary string.
     */
    override suspend fun sendMessage(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): String {
        return withContext(serialScope.coroutineContext) {
            (socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName,
                createEventData(outboundMeetingEventType, payload).toString())
                    ?: throw Exception("Room node response for ${outboundMeetingEventType.type} is null")) as String
        }
    }

    /**
     * The cast to T is unchecked because of erasure, so a wrong T only fails where the value is
     * later used; exceptions from sendMessage and from the parser propagate.
     */
    override suspend fun <T> sendMessageParsed(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): T {
        val rawResponse = sendMessage(outboundMeetingEventType, payload)
        return controllerContainer.socketMessageResponseParser.parseResponse(rawResponse).payload as T
    }

    /**
     * Uses the same envelope as sendMessage but reports problems as Result.Failure: null maps to
     * Get_Socket_Response_Is_Null, the literal "NO ACK" maps to the timeout code, and any other
     * string is a success. A non-String ack still throws on the cast.
     */
    override suspend fun sendPacket(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ): Result<String, DyteError> {
        return withContext(serialScope.coroutineContext) {
            val response = socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName,
                createEventData(
                    outboundMeetingEventType,
                    payload
                ).toString()) as String?
            return@withContext when {
                response == null -> Result.Failure(
                    DyteError(
                        errorCode = SocketErrorCode.Get_Socket_Response_Is_Null,
                        errorMessage = "Expected response from server is Null"
                    )
                )
                response == "NO ACK" -> Result.Failure(
                    DyteError(
                        errorCode = SocketErrorCode.Get_Socket_Response_Timeout,
                        errorMessage = "Server is not responding in within given time limit"
                    )
                )
                else -> Result.Success(response)
            }
        }
    }

    /**
     * Launches the emit on serialScope and returns without waiting, so no reply or failure reaches
     * the caller.
     */
    override suspend fun sendMessageAsync(
        outboundMeetingEventType: OutboundMeetingEventType,
        payload: JsonElement?
    ) {
        serialScope.launch {
            socket.emitAckAsync(OutboundMeetingEvents.SEND_MESSAGE.eventName,
                createEventData(outboundMeetingEventType, payload).toString())
        }
    }

    /**
     * Sends the payload as given, without the createEventData envelope, so the caller must supply
     * any type and payload fields itself; a null ack throws.
     */
    override suspend fun sendMessageSyncGeneric(payload: JsonObject): String {
        return withContext(serialScope.coroutineContext) {
            return@withContext (socket.emitAck(OutboundMeetingEvents.SEND_MESSAGE.eventName,
                payload.toString())
                    ?: throw Exception("Room node response is null")) as String
        }
    }

    /**
     * Registration is launched on serialScope and applies asynchronously, so a message arriving
     * right after this call may not reach the new listener.
     */
    override fun addConnectionListener(listener: SocketConnectionEventListener) {
        serialScope.launch {
            socketEventManager.addConnectionEventListener(listener)
        }
    }

    override fun removeConnectionListener(listener: SocketConnectionEventListener) {
        serialScope.launch {
            socketEventManager.removeConnectionEventListener(listener)
        }
    }

    override fun addMessageEventListener(
        event: InboundMeetingEventType,
        listener: SocketMessageEventListener
    ) {
        serialScope.launch {
            socketEventManager.addMessageEventListener(event, listener)
        }
    }

    override fun removeMessageEventListener(
        event: InboundMeetingEventType,
        listener: SocketMessageEventListener
    ) {
        serialScope.launch {
            socketEventManager.removeMessageEventListener(event, listener)
        }
    }

    /**
     * Runs directly on the caller's thread, unlike add and remove, which go through serialScope.
     */
    override fun clear() {
        socketEventManager.clear()
    }

    /**
     * Before init this does nothing; listeners and isKicked are left as they are.
     */
    override fun disconnect() {
        if (this::socket.isInitialized) {
            socket.disconnect()
        }
    }

    /**
     * Rebuilds the URL and Socket with the given peer id and the other values from metaController;
     * the options map here also carries "EIO" to "4". The previous Socket is not disconnected here
     * and the new one is not connected, so connect must be called afterwards.
     */
    override fun refreshUrl(peerId: String) {
        val queryParams = getRoomSocketLinkQueryParams(
            roomNodeUrl,
            peerId,
            controllerContainer.metaController.meetingId,
            controllerContainer.metaController.authToken
        )
        socket =
                createSocket(queryParams, hashMapOf("roomURL" to controllerContainer.metaController.meetingId,
                    "peerId" to peerId, "authToken" to controllerContainer.metaController.authToken,
                    "version" to "0.5.0", "EIO" to "4"))
    }

    /**
     * Handle all inbound websocket passThroughEvent
     * @param inboundMeetingEventType is the websocket passThroughEvent type
     * @param payloadModel is the payload model
     * @param onDone is the lambda function to invoke after consumer setup is done
     * */
    private fun handleEvent(
        inboundMeetingEventType: InboundMeetingEventType,
        payloadModel: BasePayloadModel?,
        onDone: (Any?) -> Unit
    ) = when (inboundMeetingEventType) {
        // The cast fails if the parser produced another payload type for this event; that
        // exception is caught by the inbound handler's try block. Only this branch passes onDone
        // on.
        InboundMeetingEventType.WEB_SOCKET_NEW_CONSUMER -> {
            handleNewConsumer(payloadModel as WebSocketConsumerModel, onDone)
        }
        InboundMeetingEventType.WEB_SOCKET_CLOSE_CONSUMER -> {
            handleCloseConsumer(payloadModel as WebSocketConsumerClosedModel)
        }
        InboundMeetingEventType.WEB_SOCKET_KICKED -> {
            handleKicked()
        }
        else -> {}
    }

    /**
     * Handles Kick Event received from room node server
     * */
    private fun handleKicked() {
        // Messages already launched on socketSerialScope still run; only messages arriving
        // afterwards are dropped.
        isKicked = true
    }

    /**
     * A type whose type is "x" with payload {"a":1} gives {"type":"x","payload":{"a":1}}; a null
     * type, a null type.type, or a null payload drops that key, so all null gives {}.
     */
    private fun createEventData(
        type: OutboundMeetingEventType?,//event name
        payload: JsonElement?, //payload
    ): JsonObject {
        val data: HashMap<String, JsonElement> = hashMapOf()
        type?.type?.let {
            data["type"] = JsonPrimitive(it)
        }
        payload?.let {
            data["payload"] = it
        }
        return JsonObject(data)
    }

    /**
     * Only the meeting name is URL-encoded; peerId and authToken are appended as they are, and a
     * null one appears as the text "null".
     */
    private fun getRoomSocketLinkQueryParams(
        roomNodeLink: String,
        peerId: String?,
        meetingName: String?,
        authToken: String?
    ): String {
        val params = hashMapOf(
            "roomURL" to controllerContainer.platformUtilsProvider.platformUtils.getUrlEncodedString(
                meetingName
            ),
            "peerId" to peerId, "authToken" to authToken,
            "version" to "0.5.0"
        )
        // Copies the pairs into a new map; the URL's key order follows HashMap iteration, not the
        // order written above.
        val queryParams = HashMap<String, String?>()
        for ((key, value) in params) {
            queryParams[key] = value
        }
        // builds "<link>?key1=value1&key2=value2..."
        val builder = StringBuilder(roomNodeLink)
        // params always holds four keys, so this branch always runs; "&" follows every key except
        // the last, giving three separators.
        if (queryParams.isNotEmpty()) {
            builder.append("?")
            queryParams.keys.forEachIndexed { index, key ->
                builder.append(key).append("=").append(queryParams[key])
                if (index < queryParams.keys.size - 1) {
                    builder.append("&")
                }
            }
        }
        return builder.toString()
    }

    /**
     * The close event is forwarded only when sfuUtils implements IDyteMediaSoupUtils; otherwise it
     * is ignored.
     */
    private fun handleCloseConsumer(payloadModel: WebSocketConsumerClosedModel) {
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handleCloseConsumer(payloadModel)
    }

    /**
     * Notifies mediaSoupController first, then hands the model to sfuUtils. onDone(null) runs only
     * from that callback, so it is never called when sfuUtils does not implement
     * IDyteMediaSoupUtils.
     */
    private fun handleNewConsumer(
        webSocketConsumerModel: WebSocketConsumerModel,
        onDone: (Any?) -> Unit
    ) {
        controllerContainer.mediaSoupController.onNewConsumer(webSocketConsumerModel)
        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handleNewConsumer(
            webSocketConsumerModel
        ) { onDone(null) }
    }

    /**
     * Also assigns the socket field before returning, so the caller's assignment stores the same
     * object. Every handler below submits to the shared socketEventManager.
     */
    private fun createSocket(
        roomNodeLink: String,
        params: Map<String, String?>
    ): Socket {
        val options = SocketOptions(params)
        socket = Socket(roomNodeLink, options)
        socket.socketIo.on("connect") {
            if (isSocketInReconnectState) {
                DyteLogger.info("SocketController | Socket Reconnected")
                isSocketInReconnectState = false
            } else {
                DyteLogger.info("SocketController | Socket Connected")
            }
            // Connected is submitted for first connections and reconnections alike.
            socketEventManager.submitConnectionEvent(SocketConnectionEvent.Connected)
        }
        socket.socketIo.on("disconnect") {
            DyteLogger.info("SocketController | Socket Disconnected")
            // The callback argument is cast to String as the reason and paired with code 1000; a
            // non-String argument throws inside the callback.
            socketEventManager.submitConnectionEvent(
                SocketConnectionEvent.Disconnected(1000, it as String)
            )
        }
        socket.socketIo.on("error") {
            val error = (it as? Exception)?.message ?: "Socket error"
            DyteLogger.info("SocketController | Socket Connection error -> $error")
        }
        // Registered on the underlying manager (io) rather than the socket; the flag it sets makes
        // the next connect callback log a reconnection.
        socket.socketIo.io.on("reconnect") {
            DyteLogger.info("SocketController | Socket Reconnecting")
            isSocketInReconnectState = true
            socketEventManager.submitConnectionEvent(SocketConnectionEvent.Reconnected)
        }
        socket.socketIo.io.on("reconnect_attempt") {
            DyteLogger.info("SocketController | Socket Reconnection attempt -> $it")
            // The argument is cast to Int and passed as the attempt count; any other type throws
            // inside the callback.
            socketEventManager.submitConnectionEvent(
                SocketConnectionEvent.ReconnectionAttemptFailed(it as Int)
            )
        }
        socket.socketIo.on("ping") {

        }

        socket.socketIo.on("pong") {

        }

        socket.socketIo.on("message") {

        }

        // Each inbound message is parsed and dispatched on socketSerialScope, one at a
        // time, so two messages never run in parallel. Once isKicked is set, later messages are
        // dropped before parsing.
        socket.socketIo.onEvent("event://server-simple-message") { response, onDone ->
            if (isKicked) return@onEvent
            socketSerialScope.launch {
                try {
                    // Only the first argument is read; if asString yields null, the message is
                    // skipped without error.
                    val responseData = response[0].asString()
                    responseData?.let {
                        val parsedResponse =
                            controllerContainer.socketMessageResponseParser.parseResponse(
                                it
                            )
                        // Listeners receive the parsed message before handleEvent starts the
                        // consumer setup for it.
                        socketEventManager.submitMessageEvent(parsedResponse)
                        handleEvent(parsedResponse.eventType, parsedResponse.payload, onDone)
                    }
                } catch (e: Exception) {
                    // messages that cannot be parsed are logged and otherwise ignored
                    DyteLogger.warn("SocketController | Failed to handle inbound message", e)
                }
            }
        }
        // Returns the same Socket already stored in the field.
        return socket
    }
}
