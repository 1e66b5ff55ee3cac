package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.os.Looper
import io.evbenor.core.models.DyteMeetingInfoV2
import org.robolectric.Robolectric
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
