/*
 * Shows a spinner listing the self participant's video devices by type name, and switches to a
 * device when it is picked. activate registers an update listener, builds the adapter, preselects
 * the current device and installs the pick handler. The listener enables or disables the whole
 * selector as video turns on or off. Detaching unregisters the listener and clears the
 * participant.
 */
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import dyte.io.uikit.R

import io.evbenor.core.listeners.DyteParticipantUpdateListener
import io.evbenor.core.models.DyteSelfParticipant

class DyteVideoDeviceSelector @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : DyteDeviceSelector(context, attrs, defStyleAttr) {
  private var localUser: DyteSelfParticipant? = null

  override fun activate(localUser: DyteSelfParticipant) {
    this.localUser = localUser

    this.localUser!!.addParticipantUpdateListener(listener)

    val videoDevices = localUser.videoDevices
    // The adapter rows are built from videoDevices in the same order, so a spinner position is
    // also an index into that list.
    val videoDeviceStrings = videoDevices.map { it.type.displayName }

    val videoDevicesAdapter = ArrayAdapter(
      context, R.layout.dyte_spinner_item, videoDeviceStrings
    )
    videoDevicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

    val selectedVideoDevice = localUser.selectedVideoDevice
    // Devices are matched by type alone, so the first device of the selected type is chosen; the
    // result is -1 when no device is selected or its type is not in the list.
    val selectedVideoDeviceIndex = videoDevices.indexOfFirst { device ->
      device.type == selectedVideoDevice?.type
    }

    spinner.apply {
      adapter = videoDevicesAdapter
      // false applies the selection without animating it.
      setSelection(selectedVideoDeviceIndex, false)
      onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
          parent: AdapterView<*>?, view: View?, itemPosition: Int, itemId: Long
        ) {
          // Reads the list captured at activate time, so devices that change later appear only
          // after activate is called again.
          val videoDevice = videoDevices[itemPosition]
          localUser.setVideoDevice(videoDevice)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }
  }

  init {
    // Fills in the default label only when none was set, so an existing label text is kept.
    if (labelTv.text.isNullOrEmpty()) {
      labelTv.text = context.getString(R.string.dyte_video_device_selector_label)
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    this.localUser?.removeParticipantUpdateListener(listener)
    this.localUser = null
  }

  private val listener = object : DyteParticipantUpdateListener {
    override fun onVideoUpdate(isEnabled: Boolean) {
      super.onVideoUpdate(isEnabled)
      isEnabled.let {
        // The selector itself, its label and its spinner all follow the video state, e.g. false
        // greys out and blocks the picker.
        this@DyteVideoDeviceSelector.isEnabled = it
        labelTv.isEnabled = it
        spinner.isEnabled = it
      }
    }
  }
}
