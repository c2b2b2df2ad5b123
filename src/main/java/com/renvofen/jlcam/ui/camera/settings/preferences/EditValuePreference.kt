/*
 * Edits an on/off switch and a text together in one form. OK keeps the old pair with copy(), takes
 * the new pair, redraws the row and reports the change. restore() puts the kept pair back and
 * reports it with restore = true.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.widget.EditText
import android.widget.Switch

/**
 * A switch with a text that goes with it (serial number, password). toggle true means on, which
 * the camera reads as "0".
 */
class EditValuePreference(
    val hint: String,
    val on: String,
    val off: String,
    checked: Boolean,
    var value: String
) : Preference() {

    var toggle = checked

    private var copyToggle = toggle
    private var copyValue = value

    /**
     * Built from the fields, not the backing field: toggle true, on "On", value "1234" gives "On
     * 1234"; toggle false gives off alone.
     */
    override var summary: String = ""
        get() = if (toggle) "$on $value" else off
        set(value) {
            field = value
        }

    override fun copy() {
        super.copy()
        copyToggle = toggle
        copyValue = value
    }

    override fun restore() {
        super.restore()
        toggle = copyToggle
        value = copyValue
        // Reports the rollback, so the listener can tell it from a new change.
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        val context = viewDelegate.view.context
        val switch = Switch(context).apply {
            text = on
            isChecked = toggle
        }
        val edit = EditText(context).apply {
            hint = this@EditValuePreference.hint
            setText(value)
            isEnabled = toggle
        }
        // The text can be edited only while the switch is on; when it is off, the text is still
        // kept and sent back on OK.
        switch.setOnCheckedChangeListener { _, isChecked -> edit.isEnabled = isChecked }
        showForm(context, switch, edit) { _, _ ->
            copy()
            toggle = switch.isChecked
            value = edit.text.toString()
            viewDelegate.updatePreference(this)
            notifyChange()
        }
    }
}
