/*
 * Runs the action inline, once, on the caller's thread.
 */
package io.evbenor.core.controllers

internal inline fun runChatRoomAction(action: () -> Unit) = action()
