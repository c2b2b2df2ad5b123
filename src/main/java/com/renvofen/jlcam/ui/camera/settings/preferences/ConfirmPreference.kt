package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog

/**
 * Asks to confirm with hint (or the summary when there is no hint), then sends its key=1.
 * processingText is shown while the camera works.
 */
open class ConfirmPreference(val hint: String, override var summary: String) : Preference() {

    val processingText: String
        get() = "$title…"

    override val setValue: String
        get() = "1"

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        AlertDialog.Builder(viewDelegate.view.context)
            .setTitle(title)
            .setMessage(hint.ifEmpty { summary })
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ -> notifyChange() }
            .show()
    }
}
