package com.renvofen.jlcam.ui.camera.settings.preferences

import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * The camera's access point: SSID and password, each held to its length range (a max of 0 sets
 * no upper bound). The SSID's characters from ssidFixedStart to ssidFixedEnd (-1: none) must stay
 * as they are.
 */
class WifiPreference(
    var ssid: String,
    var password: String,
    val ssidMinLength: Int,
    val ssidMaxLength: Int,
    val passwordMinLength: Int,
    val passwordMaxLength: Int,
    val ssidFixedStart: Int,
    val ssidFixedEnd: Int
) : Preference() {

    private var copySsid = ssid
    private var copyPassword = password

    override var summary: String = ""
        get() = ssid
        set(value) {
            field = value
        }

    override fun copy() {
        super.copy()
        copySsid = ssid
        copyPassword = password
    }

    override fun restore() {
        super.restore()
        ssid = copySsid
        password = copyPassword
        notifyChange(true)
    }

    private fun Int.fits(text: String, max: Int) = text.length >= this && (max <= 0 || text.length <= max)

    /** True when the SSID keeps its fixed part and both texts fit their lengths. */
    private fun isValid(newSsid: String, newPassword: String): Boolean {
        val fixed = if (ssidFixedStart < 0 || ssidFixedEnd < ssidFixedStart) "" else
            ssid.substring(ssidFixedStart.coerceAtMost(ssid.length), ssidFixedEnd.coerceAtMost(ssid.length))
        return (fixed.isEmpty() || newSsid.startsWith(fixed, ssidFixedStart)) &&
                ssidMinLength.fits(newSsid, ssidMaxLength) && passwordMinLength.fits(newPassword, passwordMaxLength)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        val context = viewDelegate.view.context
        val ssidView = EditText(context).apply { setText(ssid) }
        val passwordView = EditText(context).apply { setText(password) }
        val dialog = showForm(context, ssidView, passwordView, onOk = null)
        // OK closes the dialog only for a valid pair; otherwise it marks the fields.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val newSsid = ssidView.text.toString()
            val newPassword = passwordView.text.toString()
            if (!isValid(newSsid, newPassword)) {
                ssidView.error = "$ssidMinLength-$ssidMaxLength"
                passwordView.error = "$passwordMinLength-$passwordMaxLength"
                return@setOnClickListener
            }
            dialog.dismiss()
            copy()
            ssid = newSsid
            password = newPassword
            viewDelegate.updatePreference(this)
            notifyChange()
        }
    }
}
