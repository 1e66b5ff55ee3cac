/*
 * Pairs an inbound event type with its payload, which listeners cast to that type's model.
 */
package io.evbenor.core.socket.events.payloadmodel

import io.evbenor.core.socket.events.InboundMeetingEventType

class InboundMeetingEvent(val eventType: InboundMeetingEventType, val payload: BasePayloadModel)
