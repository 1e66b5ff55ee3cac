package io.evbenor.core

/** Errors of the preset editor, as DyteError builds them. */
enum class PresetEditorErrorCodes(val code: Int, val description: String)
