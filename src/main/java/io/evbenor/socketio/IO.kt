package io.evbenor.socketio

import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.encodedPath
import io.ktor.http.isSecure

object IO {
    /**
     * As in socket.io, the path of [uri] names the namespace and its query goes with every
     * connection, which opens Engine.IO v4 at /socket.io/ over a websocket.
     */
    fun socket(uri: String, options: IOOptions): SocketClient {
        val url = URLBuilder(uri)
        val namespace = url.encodedPath.trimEnd('/')
        url.protocol = if (url.protocol.isSecure()) URLProtocol.WSS else URLProtocol.WS
        url.encodedPath = "/socket.io/"
        url.parameters.append("EIO", "4")
        url.parameters.append("transport", "websocket")
        return SocketClient(Manager(url.buildString(), options), namespace)
    }
}
