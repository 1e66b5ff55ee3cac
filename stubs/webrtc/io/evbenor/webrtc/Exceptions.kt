// Stand-in for the third-party Kotlin wrapper over libwebrtc (its permission exceptions, renamed
// io.evbenor.webrtc): thrown when getUserMedia finds a permission denied.
package io.evbenor.webrtc

class CameraPermissionException : RuntimeException("Camera permission is not granted")

class RecordAudioPermissionException : RuntimeException("Record audio permission is not granted")
