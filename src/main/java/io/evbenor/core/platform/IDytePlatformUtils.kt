/*
 * Declares the platform services the core code needs: files by path or Uri, device and OS details,
 * time formatting and differences, URL encoding, raw file reading, thread helpers, and the
 * application context. activity and androidApplicationContext are typed Any?, and callers cast
 * them. DyteAndroidVideoUtils, for example, casts activity to Context.
 */
package io.evbenor.core.platform

import android.net.Uri
import java.io.IOException

interface IDytePlatformUtils {
    fun getPlatformFile(path: String): PlatformFile?

    fun getPlatformFile(uri: Uri): PlatformFile?

    val activity: Any?

    val deviceModel: String?

    val osVersion: String?

    val deviceInfo: String?

    fun getUserDisplayableTime(time: Long): String?

    val deviceType: String?

    val osName: String?

    val batteryLevel: String?

    val sdkType: String?

    val utcTimeNow: String?

    fun getDiff(startTime: String?, endTime: String?): String?

    val uuid: String?

    fun listenForCrashes()

    fun getUrlEncodedString(stringToEncode: String?): String?

    @Throws(IOException::class)
    fun getFileContent(filePath: String?): ByteArray?

    fun printThread(desc: String? = null)

    fun runOnMainThread(runnable: () -> Unit)

    val androidApplicationContext: Any?
}
