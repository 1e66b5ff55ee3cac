package io.evbenor.core.socket.socketservice

import io.evbenor.sockrates.client.SockratesEventListener

/** Gets the messages the socket service pushes for the event ids it is subscribed to. */
interface SocketServiceEventListener : SockratesEventListener
