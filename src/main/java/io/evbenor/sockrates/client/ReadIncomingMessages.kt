/*
 * Reads frames from the WebSocket session one at a time and dispatches binary, text and close
 * frames to their handlers until the scope stops or a close frame arrives. A failure while
 * handling one frame goes to the listener and reading carries on, while a failure of the read
 * itself ends the loop.
 */
package io.evbenor.sockrates.client

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun Sockrates.readIncomingMessages(
    scope: CoroutineScope,
    wsSession: DefaultClientWebSocketSession,
    wsListener: SockratesWSListener?
) {
    try {
        while (scope.isActive) {
            // An exception here, such as a closed incoming channel, escapes the inner try and is
            // handled by the outer catch, which ends the loop.
            val frame = wsSession.incoming.receive()

            try {
                when (frame) {
                    is Frame.Binary -> {
                        handleBinaryFrame(frame, wsListener)
                    }
                    is Frame.Text -> {
                        handleTextFrame(frame, wsListener)
                    }
                    is Frame.Close -> {
                        handleCloseFrame(frame, wsListener)
                        // Stop reading once the connection has been closed.
                        break
                    }
                    else -> {
                        logger.warn("Sockrates: other unknown frame received -> $frame")
                    }
                }
            } catch (e: IOException) {
                // IOException is caught before the general Exception so decoding failures get
                // their own log text; both report to the listener and then read the next frame.
                logger.error("Sockrates: error while decoding message -> ${e.message}")
                wsListener?.onError(this, e)
            } catch (e: Exception) {
                logger.error("Sockrates: error while processing message -> ${e.message}")
                wsListener?.onError(this, e)
            }
        }
    } catch (e: Exception) {
        logger.error("Sockrates: error while reading socket -> ${e.message}")
        onExceptionWhileReadingSocket(e, wsListener)
    }
}
