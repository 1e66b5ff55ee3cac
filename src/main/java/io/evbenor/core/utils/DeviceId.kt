package io.evbenor.core.utils

import android.os.Build

internal object DeviceId {
    /** The device's model name, e.g. "Pixel 7". */
    fun getModelName(): String = Build.MODEL ?: ""
}
