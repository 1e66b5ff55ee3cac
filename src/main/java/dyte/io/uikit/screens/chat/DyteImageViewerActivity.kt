/*
 * Full-screen viewer for a single image. getIntent stores the URL as an extra, and onCreate reads
 * it back. onCreate then asks Coil to load the image into the image view and wires the close
 * button to finish the activity.
 */
package dyte.io.uikit.screens.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import coil.Coil
import coil.request.ImageRequest
import dyte.io.uikit.R

class DyteImageViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dyte_image_viewer)

        val imageView = findViewById<ImageView>(R.id.image_viewer_image_view)
        // This throws IllegalStateException if the activity was started without the image_url
        // extra, for example when it was not started through getIntent.
        val imageUrl = getImageUrl(intent)
        // enqueue returns at once, and the image appears when Coil finishes loading it.
        Coil.imageLoader(imageView.context).enqueue(ImageRequest.Builder(imageView.context)
            .data(imageUrl)
            .target(imageView)
            .build())

        findViewById<AppCompatImageButton>(R.id.image_viewer_button_close)
            .setOnClickListener { finish() }
    }

    companion object {
        private const val KEY_IMAGE_URL =
            "image_url"

        /**
         * Start the viewer through this method so the URL is stored under the key that getImageUrl
         * reads.
         */
        fun getIntent(context: Context, imageUrl: String): Intent {
            return Intent(context, DyteImageViewerActivity::class.java)
                .apply { putExtra(KEY_IMAGE_URL,
                    imageUrl
                ) }
        }

        private fun getImageUrl(intent: Intent): String = checkNotNull(intent.extras?.getString(
            KEY_IMAGE_URL)) { "Image URL must be passed" }
    }
}
