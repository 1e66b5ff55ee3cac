package dyte.io.uikit.screens

import android.app.Activity
import android.widget.Toast

/** Shows each meeting notification as a short toast over the activity. */
fun meetingNotificationCollector(activity: Activity): suspend (String) -> Unit = { notification ->
    Toast.makeText(activity, notification, Toast.LENGTH_SHORT).show()
}
