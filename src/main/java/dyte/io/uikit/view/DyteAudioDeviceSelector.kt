/*
 * Fills the inherited spinner with the local participant's audio devices and preselects the
 * current one. When the user picks another entry, the participant switches to that audio device.
 */
package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import dyte.io.uikit.R

import io.evbenor.core.models.DyteSelfParticipant

class DyteAudioDeviceSelector @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : DyteDeviceSelector(context, attrs, defStyle) {

  /**
   * A label already set by the base class from the XML attribute is kept. The default string is
   * used only when none was given.
   */
  init {
    if (labelTv.text.isNullOrEmpty()) {
      labelTv.text = context.getString(R.string.dyte_audio_device_selector_label)
    }
  }

  override fun activate(localUser: DyteSelfParticipant) {
    val audioDevices = localUser.audioDevices
    // Items are the device type names in audioDevices order, so a spinner position maps straight
    // back to the same index in audioDevices.
    val adapter =
        ArrayAdapter(
            context,
            R.layout.dyte_spinner_item,
            audioDevices.map { it.type.displayName },
        )
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

    val selectedAudioDevice = localUser.selectedAudioDevice
    // The current device is matched by its type, not by object identity.
    val selectedAudioDeviceIndex =
        audioDevices.indexOfFirst { it.type == selectedAudioDevice?.type }

    spinner.adapter = adapter
    spinner.setSelection(selectedAudioDeviceIndex, false)
    // The listener is attached after the initial selection has been set. Picking an item calls
    // setAudioDevice with the device at that same position.
    spinner.onItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(
              parent: AdapterView<*>?,
              view: View?,
              position: Int,
              id: Long
          ) {
            val selectedAudioDevice = audioDevices[position]
            localUser.setAudioDevice(selectedAudioDevice)
          }

          override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
  }
}
