/*
 * Owns the device's local media for a meeting: one camera track and one microphone track from
 * getUserMedia, a screen-share track, and the AudioManager audio route. The videoTrack getter
 * makes a camera track when there is none, or when the old one has ended. createVideoTrack and
 * createAudioTrack stop the track they replace, so at most one of each is held. videoDeviceId is
 * shared by createVideoTrack, switchCamera and selectedVideoDevice; it picks the camera for both
 * the next track and the current one. init sets call mode and picks a route; dispose stops
 * everything and puts the mode back to normal.
 */
package io.evbenor.core.platform

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import io.evbenor.core.controllers.SelfController
import io.evbenor.core.media.IDyteMediaSoupUtils
import io.evbenor.core.media.getUserMedia
import io.evbenor.core.models.AudioDeviceType
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.models.VideoDeviceType
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.FacingMode
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.MediaStreamTrackState
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.runBlocking

/**
 * The Android device's media: one camera track and one microphone track, made when first asked
 * for, the screen capture, and the audio route and camera they use.
 */
internal class DyteAndroidMedia(
    private val provider: IDytePlatformUtilsProvider,
    private val isSoftwareEncoder: Boolean,
    private val isSoftwareDecoder: Boolean,
) : IDyteMediaUtils {
    /**
     * The source of camera, microphone and display streams; every create and screen-share call
     * goes through it.
     */
    private val userMedia = getUserMedia()
    /**
     * The current camera track and its stream. createVideoTrack replaces them, and dispose clears
     * them.
     */
    private var _videoTrack: VideoStreamTrack? = null
    private var _videoStream: MediaStream? = null
    /**
     * The current microphone track and its stream, handled the same way as the camera's.
     */
    private var _audioTrack: AudioStreamTrack? = null
    private var _audioStream: MediaStream? = null
    /**
     * Kept so that cleanupScreenshare can stop the capture track.
     */
    private var screenShareTrack: VideoStreamTrack? = null
    /**
     * Set only by switchCamera. While it is null, new tracks use the front-facing camera.
     */
    private var videoDeviceId: String? = null
    /**
     * Set only by setAudioDevice and read back as selectedAudioDevice; dispose leaves it as it
     * was.
     */
    private var audioDevice: DyteAudioDevice? = null

    /**
     * Looked up from the provider on each use. The cast throws if activity is not a Context.
     */
    private val context: Context get() = provider.platformUtils.activity as Context
    /**
     * Fetched again from the context on every read.
     */
    private val audioManager: AudioManager get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Routes audio as a call's: to a headset when one is there, else to the speaker. */
    override fun init() {
        DyteLogger.info("DyteAndroidMedia::init::software encoder $isSoftwareEncoder, decoder $isSoftwareDecoder")
        // Call mode comes first; setAudioDevice below then changes speaker and SCO routing within
        // it.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Read once, because audioDevices queries AudioManager on every read. Below API 23 the
        // list is empty and no route is set. A headset wins regardless of list order: with
        // [SPEAKER, BLUETOOTH], Bluetooth is chosen.
        val devices = audioDevices
        (devices.firstOrNull { it.type == AudioDeviceType.WIRED || it.type == AudioDeviceType.BLUETOOTH }
            ?: devices.firstOrNull { it.type == AudioDeviceType.SPEAKER })?.let { setAudioDevice(it) }
    }

    /** The live camera track, made now if there is none; null when the camera may not be used. */
    override val videoTrack: VideoStreamTrack?
        get() = _videoTrack?.takeIf { it.readyState != MediaStreamTrackState.Ended }
            ?: runCatching { createVideoTrack() }.getOrNull()

    /**
     * Requests 1280x720 at 30 fps from the chosen camera. Any failure propagates to the caller;
     * the videoTrack getter turns it into null through runCatching.
     */
    override fun createVideoTrack(): VideoStreamTrack {
        // Blocks the calling thread until getUserMedia returns.
        val stream = runBlocking {
            userMedia.getUserMedia {
                video {
                    // A chosen device id wins; facingMode is used only while videoDeviceId is
                    // null.
                    videoDeviceId?.let { deviceId(it) } ?: facingMode(FacingMode.User)
                    width(1280)
                    height(720)
                    frameRate(30.0)
                }
            }
        }
        // The old track is stopped only after the new stream arrives, so a failed request leaves
        // it running.
        _videoTrack?.stop()
        _videoStream = stream
        // Takes the stream's first track. An empty stream throws NoSuchElementException.
        return (stream.tracks.first() as VideoStreamTrack).also { _videoTrack = it }
    }

    /**
     * Mutes by disabling rather than stopping, so the camera stays held. resumeVideo re-enables
     * this same track.
     */
    override fun stopVideo() {
        _videoTrack?.enabled = false
    }

    override fun resumeVideo() {
        _videoTrack?.enabled = true
    }

    override val videoStream: MediaStream? get() = _videoStream

    /**
     * Disables the microphone track without releasing the device.
     */
    override fun stopAudio() {
        _audioTrack?.enabled = false
    }

    override val audioStream: MediaStream? get() = _audioStream

    /**
     * Works like createVideoTrack: it blocks for the microphone stream, then stops the old track
     * and keeps the new one.
     */
    override fun createAudioTrack(): AudioStreamTrack {
        val stream = runBlocking { userMedia.getUserMedia { audio() } }
        _audioTrack?.stop()
        _audioStream = stream
        return (stream.tracks.first() as AudioStreamTrack).also { _audioTrack = it }
    }

    /** Stops every track and gives the audio route back. */
    @Suppress("DEPRECATION")
    override fun dispose() {
        // Tracks are stopped before their references are dropped, so the devices are released
        // rather than orphaned.
        _videoTrack?.stop()
        _audioTrack?.stop()
        _videoTrack = null
        _videoStream = null
        _audioTrack = null
        _audioStream = null
        // Also releases the display capture held by userMedia.
        cleanupScreenshare()
        // Undoes whatever route setAudioDevice chose.
        audioManager.isSpeakerphoneOn = false
        if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        // The mode goes back to normal last, after speaker and SCO are off.
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Only logs the platform name.
     */
    override fun setPlatform(platform: String?) {
        DyteLogger.info("DyteAndroidMedia::setPlatform::$platform")
    }

    /**
     * Returns null when no display stream is available. Otherwise the first track is kept so that
     * cleanupScreenshare can stop it.
     */
    override fun getScreenShareStream(selfController: SelfController): Pair<VideoStreamTrack, MediaStream>? {
        val stream = userMedia.getScreenShareMediaStream() ?: return null
        val track = stream.tracks.first() as VideoStreamTrack
        screenShareTrack = track
        return track to stream
    }

    /**
     * With no share running, only cleanupDisplay has any effect.
     */
    override fun cleanupScreenshare() {
        screenShareTrack?.stop()
        screenShareTrack = null
        userMedia.cleanupDisplay()
    }

    /** Moves the camera track to the camera [deviceId], or to the other camera when it is null. */
    override fun switchCamera(deviceId: String?) {
        // With no id given, picks the first camera whose id differs from the selected one. For
        // example, with cameras [0 REAR, 1 FRONT] and none chosen, the selection is 1, so next
        // becomes 0. With a single camera, next is null.
        val next = deviceId ?: videoDevices.firstOrNull { it.id != selectedVideoDevice?.id }?.id
        // A null value clears the choice, so later tracks fall back to the front camera.
        videoDeviceId = next
        // Moves the live track if there is one; otherwise the id applies only to the next track
        // made.
        _videoTrack?.switchCamera(next)
    }

    /** The system closed the camera: the next unmute makes a new camera track. */
    override fun onCameraClosed() {
        (provider.controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.onCameraStreamKilled()
    }

    override val audioDevices: List<DyteAudioDevice>
        get() {
            // getDevices exists only from API 23 (M); older devices report no outputs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return emptyList()
            // Lists output devices only. Types other than the four mapped below are dropped.
            return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { info ->
                val type = when (info.type) {
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceType.SPEAKER
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDeviceType.EAR_PIECE
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceType.WIRED
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDeviceType.BLUETOOTH
                    else -> return@mapNotNull null
                }
                // The system's numeric device id, as a string, becomes the device id.
                DyteAudioDevice(info.id.toString(), type)
            }
        }

    override val selectedAudioDevice: DyteAudioDevice? get() = audioDevice

    /**
     * Speakerphone is on only for SPEAKER, and Bluetooth starts SCO. EAR_PIECE and WIRED just turn
     * speakerphone off and shut SCO if it was on, leaving the system to route.
     */
    @Suppress("DEPRECATION")
    override fun setAudioDevice(device: DyteAudioDevice) {
        audioManager.isSpeakerphoneOn = device.type == AudioDeviceType.SPEAKER
        if (device.type == AudioDeviceType.BLUETOOTH) {
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
        } else if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
        audioDevice = device
    }

    /**
     * Queries CameraManager on every read and lists every camera it reports.
     */
    override val videoDevices: List<DyteVideoDevice>
        get() {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return manager.cameraIdList.map { id ->
                val type = when (manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> VideoDeviceType.FRONT
                    CameraCharacteristics.LENS_FACING_BACK -> VideoDeviceType.REAR
                    else -> VideoDeviceType.UNKNOWN
                }
                DyteVideoDevice(id, type)
            }
        }

    /** The camera chosen, or else the front one. */
    override val selectedVideoDevice: DyteVideoDevice?
        get() = videoDevices.let { devices ->
            devices.firstOrNull { it.id == videoDeviceId } ?: devices.firstOrNull { it.type == VideoDeviceType.FRONT }
        }

    /**
     * Switches only when the id differs from the current one. Because of the front-camera
     * fallback, choosing the front camera while none is set does nothing.
     */
    override fun setVideoDevice(device: DyteVideoDevice) {
        if (device.id != selectedVideoDevice?.id) switchCamera(device.id)
    }
}
