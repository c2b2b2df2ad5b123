/*
 * Flips an on/off value on each click, unless a change is in flight. The old state is kept by
 * copy() before the flip and reported for sending; restore() flips it back and reports with
 * restore = true.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

/** An on/off setting; the camera reads "0" as on and "1" as off. */
class SwitchPreference(val on: String, val off: String, private var checked: Boolean) : Preference() {

    private var copyChecked = checked

    fun isChecked() = checked

    override var summary: String = ""
        get() = if (checked) on else off
        set(value) {
            field = value
        }

    override val setValue: String
        get() = if (checked) "0" else "1"

    override fun copy() {
        super.copy()
        copyChecked = checked
    }

    override fun restore() {
        super.restore()
        checked = copyChecked
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        copy()
        // No dialog: a single click changes the value at once.
        checked = !checked
        viewDelegate.updatePreference(this)
        notifyChange()
    }
}
