package com.renvofen.jlcam.ui.camera.settings.preferences

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.ui.camera.settings.SettingsAdapter
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager

/**
 * A row that opens its sub-rows; each sub-row edits and sends its own setting through this row's
 * change event.
 */
class ScreenPreference(val preferences: Array<Preference>) : Preference() {

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        val context = viewDelegate.view.context
        val recyclerView = RecyclerView(context).apply {
            layoutManager = NiceLinearLayoutManager(context)
            adapter = SettingsAdapter(event).apply { submitList(preferences.toList()) }
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(recyclerView)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
