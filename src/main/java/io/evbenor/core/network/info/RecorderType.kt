package io.evbenor.core.network.info

/** What kind of bot a recorder participant is; NONE for people. */
enum class RecorderType { RECORDER, LIVESTREAMER, NONE }
