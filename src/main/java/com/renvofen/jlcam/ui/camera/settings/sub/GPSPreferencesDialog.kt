/*
 * Shows a modal dialog for editing a GPSPreference, with a switch for on or off and a text field
 * holding coordinates as latitude and longitude joined by an underscore. Toggling the switch
 * writes entryValue "1" or "0" into the preference at once. The coordinates are parsed into it
 * only when OK is pressed, which also closes the dialog and passes the preference to callBack. OK
 * is enabled and opaque only when the switch is off or the field is non-empty, and this is checked
 * at startup, on each toggle and on each text change. Cancel closes the dialog but leaves any
 * switch change already written.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.preferences.GPSPreference

class GPSPreferencesDialog(
    private val context: Context,
    private val preference: GPSPreference,
    private val callBack: (GPSPreference) -> Unit
) {
    fun show() {
        // Declared before the views are set up so the click listeners can capture it; it stays
        // null until the builder shows the dialog at the end.
        var dialog: AlertDialog? = null
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_gps_preferences, null)
        val okButton = view.findViewById<View>(R.id.okButton)
        val cancelButton = view.findViewById<View>(R.id.cancelButton)
        val switchView = view.findViewById<Switch>(com.renvofen.app.qiyue.R.id.switchView)
        val switchTitle = view.findViewById<TextView>(R.id.switchTitle)
        val titleView = view.findViewById<TextView>(com.renvofen.app.qiyue.R.id.titleView)
        val gpsValueView = view.findViewById<EditText>(R.id.gpsValueView)

        // Only entryValue "1" counts as on. Any other value shows the switch off and hides the
        // field with INVISIBLE, which keeps its layout space.
        switchView.isChecked = preference.entryValue == "1"
        gpsValueView.visibility =
            if (preference.entryValue == "1") View.VISIBLE else View.INVISIBLE
        switchTitle.text = preference.title
        titleView.text = preference.title
        // Show the stored coordinates as "latitude_longitude"
        if (preference.latitudeValue != "") {
            gpsValueView.setText(
                preference.latitudeValue + "_" + preference.longitudeValue
            )
        }

        cancelButton.setOnClickListener { dialog?.cancel() }
        switchView.setOnCheckedChangeListener { _, checkValue ->
            gpsValueView.visibility = if (checkValue) View.VISIBLE else View.INVISIBLE
            if (checkValue) {
                preference.entryValue = "1"
            } else {
                preference.entryValue = "0"
            }
            // With the switch on, an empty field disables OK and drops it to half alpha; with the
            // switch off, OK is always enabled.
            okButton.isEnabled = when (preference.entryValue == "1") {
                true -> gpsValueView.text.isNotEmpty() && preference.entryValue == "1"
                false -> true
            }
            okButton.alpha = if (okButton.isEnabled) 1f else 0.5f
        }

        okButton.setOnClickListener {
            val gpsValue = gpsValueView.text.toString()
            // "22.5_114.1" splits into latitude "22.5" and longitude "114.1". When the switch is
            // off, the stored coordinates are left as they were. Without "_" the longitude is empty.
            if (preference.entryValue == "1") {
                preference.latitudeValue = gpsValue.split("_")[0]
                preference.longitudeValue = gpsValue.split("_").getOrElse(1) { "" }
            }
            dialog?.cancel()
            callBack(preference)
        }
        val edittextTextChange = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) =
                Unit

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                okButton.isEnabled = when (preference.entryValue == "1") {
                    true -> gpsValueView.text.isNotEmpty() && preference.entryValue == "1"
                    false -> true
                }
                okButton.alpha = if (okButton.isEnabled) 1f else 0.5f
            }
        }
        // Sets the first OK state before the watcher is attached, because the setText call above
        // runs while no watcher is registered.
        okButton.isEnabled = when (preference.entryValue == "1") {
            true -> gpsValueView.text?.isNotEmpty() == true && preference.entryValue == "1"
            false -> true
        }
        okButton.alpha = if (okButton.isEnabled) 1f else 0.5f
        gpsValueView.addTextChangedListener(edittextTextChange)
        // setCancelable(false) stops the back key and outside touches from closing the dialog, so
        // only Cancel or OK dismiss it.
        dialog = AlertDialog.Builder(context)
            .setView(view)
            .setCancelable(false)
            .show()
    }

}
