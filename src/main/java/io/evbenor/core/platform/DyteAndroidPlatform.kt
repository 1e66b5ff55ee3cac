/*
 * Supplies device, OS and time details and file access from the Android activity it wraps. It also
 * provides crash logging, URL encoding and main-thread dispatch to the rest of the SDK. Time
 * strings use one UTC pattern, made by utcFormat. utcTimeNow writes that pattern and getDiff reads
 * it, so getDiff expects strings produced by utcTimeNow.
 */
package io.evbenor.core.platform

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.format.DateFormat
import android.webkit.MimeTypeMap
import io.evbenor.core.observability.DyteLogger
import io.evbenor.webrtc.ApplicationContextHolder
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs

/** The Android device and app the meeting runs in. */
internal class DyteAndroidPlatform(override val activity: Activity) : IDytePlatformUtils {
    init {
        // Camera, microphone and screen capture start from the application's context.
        ApplicationContextHolder.context = activity.applicationContext
    }

    /**
     * Returns null when the path is not a regular file, and reads the whole file into memory. The
     * MIME type comes from the lowercased extension and is null when the extension is unknown.
     */
    override fun getPlatformFile(path: String): PlatformFile? {
        val file = File(path)
        if (!file.isFile) return null
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        return PlatformFile(file.name, file.length(), mimeType, file.readBytes())
    }

    /**
     * A stream that cannot be opened or read gives null. The name falls back from the display name
     * to the last path segment to "file". The MIME type comes from the resolver, or else from the
     * name's extension.
     */
    override fun getPlatformFile(uri: Uri): PlatformFile? {
        val resolver = activity.contentResolver
        val content = try {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: return null
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "file"
        val mimeType = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        return PlatformFile(name, content.size.toLong(), mimeType, content)
    }

    override val deviceModel: String? get() = Build.MODEL

    override val osVersion: String? get() = Build.VERSION.RELEASE

    /**
     * Joins manufacturer, model and release, such as "Maker Model, Android 14".
     */
    override val deviceInfo: String? get() = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"

    /** The time of day, as the device's settings write it. */
    override fun getUserDisplayableTime(time: Long): String? = DateFormat.getTimeFormat(activity).format(Date(time))

    /**
     * A smallest screen width of 600dp or more counts as a tablet.
     */
    override val deviceType: String?
        get() = if (activity.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "mobile"

    override val osName: String? get() = "android"

    /**
     * The battery charge as a whole percentage, written as a string.
     */
    override val batteryLevel: String?
        get() = (activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()

    override val sdkType: String? get() = "android"

    override val utcTimeNow: String? get() = utcFormat().format(Date())

    /** The time between two of utcTimeNow's times, as hh:mm:ss. */
    override fun getDiff(startTime: String?, endTime: String?): String? {
        if (startTime == null || endTime == null) return null
        val format = utcFormat()
        val seconds = abs(format.parse(endTime)!!.time - format.parse(startTime)!!.time) / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * A new random UUID on every read.
     */
    override val uuid: String? get() = UUID.randomUUID().toString()

    /** Logs an uncaught exception before the handler that was there gets it. */
    override fun listenForCrashes() {
        // Captured so that the new handler chains to it. Calling this twice logs each crash twice.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            DyteLogger.error("Uncaught exception on ${thread.name}", error)
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Uses form encoding, so spaces become '+'.
     */
    override fun getUrlEncodedString(stringToEncode: String?): String? =
        stringToEncode?.let { URLEncoder.encode(it, "UTF-8") }

    /**
     * Reads the whole file; a missing file throws.
     */
    override fun getFileContent(filePath: String?): ByteArray? = filePath?.let { File(it).readBytes() }

    override fun printThread(desc: String?) {
        DyteLogger.debug("${desc ?: "thread"}: ${Thread.currentThread().name}")
    }

    override fun runOnMainThread(runnable: () -> Unit) {
        // Runs at once when already on the main thread; otherwise it posts the runnable to run
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable() else Handler(Looper.getMainLooper()).post(runnable)
    }

    override val androidApplicationContext: Any? get() = activity.applicationContext

    /**
     * A fresh formatter per call, so no SimpleDateFormat instance is shared between threads. It is
     * pinned to UTC to match the literal 'Z'.
     */
    private fun utcFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
