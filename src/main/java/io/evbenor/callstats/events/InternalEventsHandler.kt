/*
 * Keeps a list of callbacks per event, each with an optional tag. Emit calls, in registration
 * order, only those whose tag equals the emitted tag, and null matches only null. Emitting an
 * unregistered event logs and returns, and registering the same callback twice adds a duplicate.
 */
package io.evbenor.callstats.events

import io.evbenor.callstats.utils.Logger

class InternalEventsHandler(private val logger: Logger) {
    private val eventsToFns: MutableMap<InternalEvents, MutableList<Pair<(Any) -> Unit, String?>>> =
        mutableMapOf()

    fun on(event: InternalEvents, callback: (Any) -> Unit, tag: String?) {
        if (eventsToFns.containsKey(event)) {
            eventsToFns[event]!!.add(Pair(callback, tag))
        } else {
            eventsToFns[event] = mutableListOf(Pair(callback, tag))
        }
    }

    fun emit(event: InternalEvents, data: Any, tag: String?){
        if(!eventsToFns.containsKey(event)){
            logger.log("Event $event not found")
            return
        }
        val eventFns = eventsToFns[event]!!
        // Only callbacks registered under the same tag are invoked
        for ((fn, eventTag) in eventFns) {
            if (eventTag == tag) {
                fn(data)
            }
        }
    }
}
