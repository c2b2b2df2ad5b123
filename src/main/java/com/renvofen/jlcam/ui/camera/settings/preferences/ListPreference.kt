/*
 * Holds one chosen entry, shows its name and sends its entry text. Picking another entry in the
 * single-choice dialog keeps the old value with copy(), sets the new one and reports the change;
 * restore() puts it back.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog

/** A choice among entries; value is the chosen entry's index as text. */
class ListPreference(val items: Array<Entry>, var value: String) : Preference() {

    private var copyValue = value

    override var summary: String = ""
        get() = items.firstOrNull { it.entry == value }?.name ?: ""
        set(value) {
            field = value
        }

    override val setValue: String
        get() = value

    override fun copy() {
        super.copy()
        copyValue = value
    }

    override fun restore() {
        super.restore()
        value = copyValue
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        AlertDialog.Builder(viewDelegate.view.context)
            .setTitle(title)
            .setSingleChoiceItems(items.map { it.name }.toTypedArray(), items.indexOfFirst { it.entry == value }) { dialog, which ->
                dialog.dismiss()
                // Picking the current entry only closes the dialog: no copy and no change event.
                if (items[which].entry == value) return@setSingleChoiceItems
                copy()
                value = items[which].entry
                viewDelegate.updatePreference(this)
                notifyChange()
            }
            .show()
    }
}
