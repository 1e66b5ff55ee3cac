/*
 * Kinds of chat message; DyteTextMessage always passes TEXT to its base.
 */
package io.evbenor.core.feat

enum class DyteMessageType {
    TEXT,
    IMAGE,
    FILE,
}
