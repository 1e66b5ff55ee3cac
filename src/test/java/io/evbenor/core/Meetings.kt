package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.listeners.DyteParticipantEventsListener
import io.evbenor.core.media.ScreenCaptureActivity
import io.evbenor.core.media.ScreenCaptureService
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteMeetingInfoV2
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Builds a client as the UI kit does, for an activity whose camera and microphone are allowed. */
internal fun client(): DyteMobileClient {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    return DyteMeetingBuilder.build(activity)
}

/** Waits for [condition], running the main looper meanwhile, as the app's own thread would. */
internal fun await(what: String, ms: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Inits a client with [token]; returns the failure, or null once init completed. */
internal fun DyteMobileClient.initWith(token: String): DyteError? {
    var done = false
    var error: DyteError? = null
    init(DyteMeetingInfoV2(token, true, true, "evbenor.io"), { done = true }, { e: DyteError -> error = e })
    await("init") { done || error != null }
    return error
}

/** A client that has initialised with [token] and joined the room. */
internal fun joined(token: String): DyteMobileClient {
    val client = client()
    client.initWith(token)?.let { throw AssertionError("init failed: ${it.message}") }
    var joinDone = false
    client.joinRoom({ joinDone = true }, { throw AssertionError("join failed") })
    await("join") { joinDone }
    return client
}

/** Leaves and releases each client, so none reconnects after its test. */
internal fun release(vararg clients: DyteMobileClient) = clients.forEach { client ->
    var released = false
    client.release({ released = true }, { released = true })
    await("release") { released }
}

/** Starts a screen share, and grants it at the platform's prompt: the SDK's activity asks for a capture, the
 * user grants it, and the activity starts the capture service, which hands the grant to the screen share. */
internal fun DyteMobileClient.shareScreen() {
    localUser.enableScreenshare()
    val app = shadowOf(RuntimeEnvironment.getApplication())
    val activity = Robolectric.buildActivity(ScreenCaptureActivity::class.java, app.nextStartedActivity).setup().get()
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
    Robolectric.buildService(ScreenCaptureService::class.java, app.nextStartedService).create().startCommand(0, 1)
}

/** What this client's participant listener hears: "join Name", "audio Name true", "screen Name"... */
internal fun DyteMobileClient.participantEvents(): List<String> = CopyOnWriteArrayList<String>().also { events ->
    addParticipantEventsListener(object : DyteParticipantEventsListener {
        override fun onParticipantJoin(participant: DyteJoinedMeetingParticipant) { events += "join ${participant.name}" }
        override fun onParticipantLeave(participant: DyteJoinedMeetingParticipant) { events += "leave ${participant.name}" }
        override fun onParticipantPinned(participant: DyteJoinedMeetingParticipant) { events += "pin ${participant.name}" }
        override fun onAudioUpdate(isEnabled: Boolean, participant: DyteMeetingParticipant) { events += "audio ${participant.name} $isEnabled" }
        override fun onVideoUpdate(isEnabled: Boolean, participant: DyteMeetingParticipant) { events += "video ${participant.name} $isEnabled" }
        override fun onScreenShareStarted(participant: DyteJoinedMeetingParticipant) { events += "screen ${participant.name}" }
        override fun onScreenShareEnded(participant: DyteJoinedMeetingParticipant) { events += "screen ended ${participant.name}" }
    })
}
