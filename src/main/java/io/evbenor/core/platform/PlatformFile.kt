package io.evbenor.core.platform

/** A file read from the device, to upload. */
class PlatformFile(val name: String, val size: Long, val mimeType: String?, val content: ByteArray)
