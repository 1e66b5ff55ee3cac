package io.evbenor.core.socket

/** The query values the room-node socket connects with. */
class SocketOptions(val query: Map<String, String?>)
