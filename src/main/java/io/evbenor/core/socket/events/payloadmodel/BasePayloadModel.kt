package io.evbenor.core.socket.events.payloadmodel

/** The payload of one room-node message; each event type has its own model. */
abstract class BasePayloadModel
