/*
 * Asks the user for screen-capture permission through the system consent dialog. On approval it
 * hands the granted result to ScreenCaptureService as a foreground service, and on refusal it
 * reports null through screenShareCallback. onDestroy clears both companion fields, so callers
 * must set them before launching the activity.
 */
package io.evbenor.core.media

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import io.evbenor.core.controllers.SelfController

class ScreenCaptureActivity : Activity() {

    private val mMediaProjectionManager: MediaProjectionManager by lazy {
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Request code 100 must match the check in onActivityResult, or the result goes to the
        // superclass.
        startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                screenShareCallback?.invoke(null)
            } else {
                startForegroundService(
                    ScreenCaptureService.getIntent(
                        this,
                        RESULT_OK,
                        requireNotNull(data)
                    )
                )
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
        // Reached on every branch, so the activity closes after any result.
        finish()
    }

    override fun onDestroy() {
        screenShareCallback = null
        selfController = null
        super.onDestroy()
    }

    companion object {
        internal var selfController: SelfController? = null
        internal var screenShareCallback: ((data: Intent?) -> Unit)? = null
    }
}
