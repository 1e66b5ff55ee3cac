/*
 * A predicate that is true for any WebSocket state other than Connected.
 */
package io.evbenor.core.controllers

import io.evbenor.sockrates.client.WebSocketConnectionState

val isNotConnected = { state: WebSocketConnectionState -> state != WebSocketConnectionState.Connected }
