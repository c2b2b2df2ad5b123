/*
 * Holds GPS values as strings. setValue reports entryValue, and a click only raises a change
 * notification.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

class GPSPreference(
    var longitudeValue: String,
    var latitudeValue: String,
    var entryValue: String,
    override var summary: String
) : Preference() {

    override val setValue: String get() {
        return entryValue
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        notifyChange()
    }
}
