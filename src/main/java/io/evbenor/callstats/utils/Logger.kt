package io.evbenor.callstats.utils

import android.util.Log

/** Writes the call-stats client's lines to the Android log. */
class Logger {
    fun log(message: String) {
        Log.i("CallStats", message)
    }
}
