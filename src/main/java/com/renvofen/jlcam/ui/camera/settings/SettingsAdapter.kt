/*
 * Binds a list of preferences to PreferenceView rows using a single view type. submitList swaps in
 * the whole list, gives every item the shared change listener, and redraws everything. clear
 * empties the list the same way.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceView

class SettingsAdapter(
    private val event: Preference.PreferenceChangeEvent? = null
) : RecyclerView.Adapter<SettingsAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by clear and submitList, never changed in place.
     */
    private var data = listOf<Preference>()

    fun clear() {
        this.data = listOf()
        notifyDataSetChanged()

    }

    fun submitList(list: List<Preference>) {
        this.data = list
        // The listener defaults to null, in which case every item receives null.
        list.forEach { it.setChangeEvent(this.event) }
        notifyDataSetChanged()
    }

    class ViewHolder(context: Context) : RecyclerView.ViewHolder(PreferenceView(context)) {
        val view: PreferenceView = itemView as PreferenceView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.context)
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are reused, so each bind must overwrite the row's preference.
        holder.view.preference = data[position]
    }


}
