package io.evbenor.core.listeners

/** Marks the listener interfaces that the SDK's emitters hold. */
interface EventListener
