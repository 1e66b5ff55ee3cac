/*
 * Logging sink with three levels, given to Sockrates by its creator.
 */
package io.evbenor.sockrates.client.logger

interface ExternalLogger {
    fun info(message: String)
    fun warn(message: String)
    fun error(message: String)
}
