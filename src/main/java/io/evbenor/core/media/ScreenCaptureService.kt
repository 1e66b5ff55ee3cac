/*
 * The screenShareCallback field must be set before the service is started, because onStartCommand
 * reads it once and then clears it. A second start with no new callback still shows the
 * notification, but its capture data reaches no one. getIntent builds the start intent from the
 * result of the capture request.
 */
package io.evbenor.core.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * The foreground service Android asks a screen capture to run in. Started with the granted capture
 * result, it shows its notification and hands the result to the waiting screen share.
 */
class ScreenCaptureService : Service() {
    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // From Android 8 (API 26) a notification needs a channel, so the channel is created first.
        // Creating it again with the same id does not add a second channel.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Screen share", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }.setContentTitle("Sharing your screen").setSmallIcon(android.R.drawable.ic_menu_camera).build()
        // From Android 10 (API 29) a service that captures the screen must declare the media
        // projection type when it goes to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The untyped overload works on every API level; the typed one needs Android 13.
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>(EXTRA_DATA)
        // data is null when the intent or its extra is missing.
        screenShareCallback?.invoke(data)
        // Cleared so that each stored callback runs at most once.
        screenShareCallback = null
        // The system does not recreate the service after killing it, so an old capture result is
        // never delivered again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "screen_share"
        private const val NOTIFICATION_ID = 4101
        private const val EXTRA_RESULT_CODE = "resultCode"
        private const val EXTRA_DATA = "data"

        /**
         * onStartCommand reads and clears this on the main thread, where service callbacks run.
         */
        internal var screenShareCallback: ((data: Intent?) -> Unit)? = null

        fun getIntent(context: Context, resultCode: Int, data: Intent): Intent =
            Intent(context, ScreenCaptureService::class.java)
                .putExtra(EXTRA_RESULT_CODE, resultCode)
                .putExtra(EXTRA_DATA, data)
    }
}
