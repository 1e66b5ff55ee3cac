/*
 * Turns the connection state of a meeting's two sockets, the room-node socket and the socket
 * service, into listener callbacks and media connect and disconnect signals. init chooses which
 * socket drives the user-facing connecting, connected, failed and disconnected callbacks: the
 * socket service for hive meetings, the room-node socket otherwise. Both sockets also feed media
 * handlers that connect media and rejoin the room. Every socket and network callback is relaunched
 * on one serial scope. An unexpected drop or a device network change ends in
 * reconnectSocketsWithNewPeerId, which tears down media and sockets, takes a fresh peer id and
 * reconnects; init must run first because it sets the lateinit fields.
 */
package io.evbenor.core.controllers

import io.evbenor.core.events.EventEmitter
import io.evbenor.core.events.InternalEvents
import io.evbenor.core.listeners.DyteConnectionEventListener
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.observability.DyteLogger
import io.evbenor.core.socket.IRoomNodeSocketService
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.core.socket.SocketConnectionEventListener
import io.evbenor.core.socket.socketservice.ISockratesSocketService
import io.evbenor.core.socket.socketservice.SocketServiceConnectionStateListener
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.sockrates.client.WebSocketConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import socket.room.JoinRoomRequest
import socket.room.Peer

@OptIn(DelicateCoroutinesApi::class)
internal class SocketController(private val controllerContainer: Controller) :
    EventEmitter<DyteConnectionEventListener>() {
    /**
     * These four are set only in init; any member that touches them earlier throws, except
     * release, which checks first.
     */
    private lateinit var oldSocket: IRoomNodeSocketService
    private lateinit var newSocket: ISockratesSocketService
    private lateinit var platformConnectionNotif: PlatformConnectionChangeListener
    private lateinit var internalEmitter: EventEmitter<InternalEvents>

    /**
     * Becomes true on the first Connected and decides between connected and reconnected callbacks;
     * it also silences failure and connecting events after that. init resets it.
     */
    private var prevConnected = false
    /**
     * Guards against overlapping reconnects: set when reconnectSocketsWithNewPeerId starts, and
     * cleared only in onConnected.
     */
    private var reconnectingToMeetingRoom = false
    /**
     * Makes onReconnectingToMeetingRoom fire once per outage; onConnected clears it.
     */
    private var startRetrying = false
    private var useHive = false
    /**
     * Auto retry counts as enabled for any value but zero, so the initial -1 enables it.
     */
    private var retryingTimeIntervalInMillis: Long = -1

    /**
     * All socket and platform callbacks are funnelled onto this one serial scope, so the state flags
     * above are only ever read and written by one coroutine at a time.
     */
    private val serialScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1, "DyteScope${hashCode()}"))

    fun init(useHive: Boolean) {
        oldSocket = controllerContainer.roomNodeSocketService
        newSocket = controllerContainer.sockratesSocketService
        internalEmitter = controllerContainer.internalEventEmitter
        this.useHive = useHive
        // Reset so that a repeated init reports a first connect rather than a reconnect.
        prevConnected = false

        // Only the chosen socket's listener drives the user-facing callbacks, so hive meetings
        // ignore room-node socket state for them.
        if (useHive) {
            DyteLogger.debug("SocketController::init::its a hive meeting, we're gonna use socket service to detect connections/disconnections")
            newSocket.addConnectionStateListener(object : SocketServiceConnectionStateListener {
                override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                    serialScope.launch { onNewSocketConnectionEvent(newState) }
                }
            })
        } else {
            DyteLogger.debug("SocketController::init::its a room-node meeting, we're gonna use room-node socket to detect connections/disconnections")
            oldSocket.addConnectionListener(object : SocketConnectionEventListener {
                override fun onConnectionEvent(event: SocketConnectionEvent) {
                    serialScope.launch { onOldSocketConnectionEvent(event) }
                }
            })
        }

        // The media listeners go on both sockets in either mode; each handler checks useHive
        // itself.
        newSocket.addConnectionStateListener(object : SocketServiceConnectionStateListener {
            override fun onConnectionStateChanged(newState: WebSocketConnectionState) {
                serialScope.launch { onNewSocketConnectionMediaEvent(newState) }
            }
        })
        oldSocket.addConnectionListener(object : SocketConnectionEventListener {
            override fun onConnectionEvent(event: SocketConnectionEvent) {
                serialScope.launch { onOldSocketConnectionMediaEvent(event) }
            }
        })
        // A device network change reconnects directly, through the same duplicate guard as a
        // socket drop.
        platformConnectionNotif = PlatformConnectionChangeListener(controllerContainer.platformUtilsProvider) {
            serialScope.launch { reconnectSocketsWithNewPeerId() }
        }
    }

    /** Stops listening for the device's network, so a released meeting is not reconnected. */
    fun release() {
        if (this::platformConnectionNotif.isInitialized) platformConnectionNotif.unregister()
    }

    suspend fun joinRoomSockratesSocketService() {
        val peerId = controllerContainer.metaController.peerId
        val name = controllerContainer.selfController.self.name
        val userId = controllerContainer.selfController.self.userId
        try {
            // Hive meetings skip getRoomUuid. Either way the value is stored on metaController and
            // then read back as hive_id.
            val roomId = if (useHive) "" else controllerContainer.getRoomUuid()
            controllerContainer.metaController.roomUuid = roomId
            val self = Peer(peer_id = peerId, user_id = userId, peer_name = name)
            val joinRoomRequest = JoinRoomRequest(peer = self, hive_id = controllerContainer.metaController.roomUuid)
            // The request is encoded to bytes with the message's ADAPTER and sent under the
            // JOIN_ROOM id; the response is not used.
            newSocket.requestResponse(
                SocketServiceUtils.RoomEvent.JOIN_ROOM.id,
                JoinRoomRequest.ADAPTER.encode(joinRoomRequest)
            )
        } catch (e: Exception) {
            // Any failure, including one from getRoomUuid, is only logged, so callers carry on as
            // if the join was sent.
            DyteLogger.error("Controller::sendJoinRoomSocketService::failed", e)
        }
    }

    private fun isAutoRetryEnabled(): Boolean = retryingTimeIntervalInMillis != 0L

    /**
     * Ends an outage: clearing both flags allows a later reconnect cycle and a new reconnecting
     * event.
     */
    private fun onConnected() {
        reconnectingToMeetingRoom = false
        startRetrying = false
        if (!prevConnected) {
            emitEvent { it.onConnectedToMeetingRoom() }
        } else {
            emitEvent { it.onReconnectedToMeetingRoom() }
        }
        prevConnected = true
    }

    private fun onConnecting() {
        if (!prevConnected) {
            emitEvent { it.onConnectingToMeetingRoom() }
        } else {
            emitReconnectingIfNotEmittedBefore()
        }
    }

    /**
     * After a prior connection a failure emits nothing here; the user sees the reconnecting event
     * from onConnecting instead.
     */
    private fun onConnectFailed() {
        if (!prevConnected) {
            emitEvent { it.onMeetingRoomConnectionFailed() }
        }
    }

    private fun onDisconnected() {
        emitEvent { it.onMeetingRoomDisconnected() }
    }

    /**
     * Example: after a connection, two Connecting states in a row emit one reconnecting event; the
     * second finds startRetrying set, and it stays set until onConnected.
     */
    private fun emitReconnectingIfNotEmittedBefore() {
        if (prevConnected && isAutoRetryEnabled() && !startRetrying) {
            startRetrying = true
            emitEvent { it.onReconnectingToMeetingRoom() }
        }
    }

    /**
     * Maps each room-node state one-to-one to the shared handlers; it is wired up only for
     * non-hive meetings.
     */
    private fun onOldSocketConnectionEvent(event: SocketConnectionEvent) {
        when (event) {
            is SocketConnectionEvent.Connected -> {
                DyteLogger.debug("SocketController Connection::SocketIO Connected")
                onConnected()
            }

            is SocketConnectionEvent.Connecting -> {
                DyteLogger.debug("SocketController Connection::SocketIO Connecting")
                onConnecting()
            }

            is SocketConnectionEvent.ConnectionFailed -> {
                DyteLogger.warn("SocketController Connection::SocketIO ConnectionFailed")
                onConnectFailed()
            }

            is SocketConnectionEvent.Disconnected -> {
                DyteLogger.error("SocketController Connection::SocketIO Disconnected")
                onDisconnected()
            }
        }
    }

    /**
     * Socket service states other than these four are ignored.
     */
    private fun onNewSocketConnectionEvent(state: WebSocketConnectionState) {
        DyteLogger.debug("SocketController::${state::class.simpleName}")
        when (state) {
            is WebSocketConnectionState.Connected -> {
                DyteLogger.debug("SocketController Connection::SocketService Connected")
                onConnected()
            }

            is WebSocketConnectionState.Connecting -> {
                DyteLogger.debug("SocketController Connection::SocketService Connecting")
                onConnecting()
            }

            is WebSocketConnectionState.ConnectFailed -> {
                DyteLogger.warn("SocketController Connection::SocketService ConnectFailed")
                onConnectFailed()
            }

            is WebSocketConnectionState.Disconnected -> {
                DyteLogger.error("SocketController Connection::SocketService Disconnected")
                onDisconnected()
            }

            else -> {
                // no action required
            }
        }
    }

    /**
     * Runs in both modes. A room-node Connected starts media only for non-hive meetings, and a
     * room-node drop triggers a reconnect in either mode.
     */
    private suspend fun onOldSocketConnectionMediaEvent(event: SocketConnectionEvent) {
        DyteLogger.debug("SocketController::Old::${event::class.simpleName}")
        when (event) {
            is SocketConnectionEvent.Connected -> {
                if (!useHive) {
                    internalEmitter.emitEvent { it.connectMedia() }
                }
            }

            is SocketConnectionEvent.Disconnected -> {
                // A disconnect whose reason is exactly this string does not start a reconnect; any
                // other reason does.
                if (event.reason != "io client disconnect") {
                    reconnectSocketsWithNewPeerId()
                }
            }

            else -> {}
        }
    }

    private suspend fun onNewSocketConnectionMediaEvent(state: WebSocketConnectionState) {
        DyteLogger.debug("SocketController::New::${state::class.simpleName}")
        when (state) {
            is WebSocketConnectionState.Connected -> {
                // In hive mode the socket service carries the room, so media connects here on
                // every Connected.
                if (useHive) {
                    // A socket that comes back under a new peer id joins the room again, or it hears no broadcast.
                    if (controllerContainer.selfController._roomJoined) joinRoomSockratesSocketService()
                    internalEmitter.emitEvent { it.connectMedia() }
                } else {
                    // In room-node mode media connects from the room-node socket instead. Here the
                    // socket service joins only if the user is in the room or waiting in the wait
                    // list.
                    if (controllerContainer.selfController._roomJoined  ||
                        controllerContainer.selfController.self.waitListStatus == WaitListStatus.WAITING
                    ) {
                        joinRoomSockratesSocketService()
                    }
                }
            }

            is WebSocketConnectionState.Disconnected -> {
                // Any other close code, including one from a network loss, starts a reconnect.
                if (state.code != 1000){ // DISCONNECT NORMAL_CLOSURE
                    reconnectSocketsWithNewPeerId()
                }
            }

            else -> {}
        }
    }

    /**
     * Order matters: media goes down first, then the sockets disconnect, the peer id is refreshed,
     * the socket URLs and participant records take the new id, and only then do the sockets
     * connect again.
     */
    private suspend fun reconnectSocketsWithNewPeerId() {
        DyteLogger.info("SocketController: reconnectSocketsWithNewPeerId $reconnectingToMeetingRoom")
        // Both sockets dropping, or a drop plus a network change, can each call this. The flag is
        // set before any teardown, so the later call returns here.
        if (reconnectingToMeetingRoom) {
            DyteLogger.info("SocketController::reconnectSocketsWithNewPeerId::already in reconnection")
            return
        }
        reconnectingToMeetingRoom = true
        internalEmitter.emitEvent { it.disconnectMedia() }
        if (!useHive) {
            try {
                // A failed room-node disconnect is logged, and teardown continues so the new peer
                // id is still applied.
                oldSocket.disconnect()
            } catch (e: Exception) {
                DyteLogger.warn(
                    "SocketController: reconnectSocketsWithNewPeerId::error while disconnecting oldSocket",
                    e
                )
            }
        }
        newSocket.disconnect()

        // The old id is read before refreshPeerId so the participant controller can map old to
        // new.
        val currentPeerId = controllerContainer.selfController.self.id
        val newPeerId = controllerContainer.metaController.refreshPeerId()
        DyteLogger.info("SocketController::reconnectSocketsWithNewPeerId::rejoining with new peerId $newPeerId")

        // Update peerIds
        if (!useHive) oldSocket.refreshUrl(newPeerId)
        // URLs take the new peer id before connect, so the server sees the sockets as a new peer.
        newSocket.refreshUrl(newPeerId)

        // Update peerId internally for all relevant objects
        controllerContainer.participantController.handleSelfPeerIdChange(currentPeerId, newPeerId)

        if (!useHive) {
            oldSocket.connect()
            // In room-node mode reconnected is emitted as soon as connect is called, without
            // waiting for a Connected state.
            emitEvent { it.onReconnectedToMeetingRoom() }
        }
        try {
            newSocket.connect()
            // On success the rest is skipped. The socket's later Connected state runs onConnected,
            // which clears reconnectingToMeetingRoom.
            return
        } catch (ex: Exception) {
            // ignored
        }

        // On this path reconnectingToMeetingRoom stays true, so later triggers return early until
        // a Connected state reaches onConnected. Only hive meetings emit the failure callback.
        DyteLogger.error("SocketController::reconnectSocketsWithNewPeerId::could not reconnect with SocketService")
        if (useHive) {
            emitEvent { it.onMeetingRoomReconnectionFailed() }
        }
    }

}
