package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider

/** A part of the meeting that reaches the others through the container. */
internal abstract class BaseController(protected val controllerContainer: IControllerContainer) : ControllerScopeProvider()
