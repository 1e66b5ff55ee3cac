/*
 * Receives the socket.io client's log lines once set through Logger.
 */
package io.evbenor.socketio

interface ExternalLogger {
    fun debug(message: String)
    fun info(message: String)
    fun warn(message: String, cause: Throwable?)
    fun error(message: String, cause: Throwable?)
}
