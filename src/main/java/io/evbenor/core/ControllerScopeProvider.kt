package io.evbenor.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newSingleThreadContext

/** Gives each part its own single thread, so the work it queues runs one job at a time. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
abstract class ControllerScopeProvider {
    internal val serialScope: CoroutineScope = CoroutineScope(newSingleThreadContext(javaClass.simpleName))
}
