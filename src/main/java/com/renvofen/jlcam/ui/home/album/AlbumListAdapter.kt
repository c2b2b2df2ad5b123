/*
 * Keeps the album page's media list and draws it as a grid of thumbnails with a video mark and, in
 * check mode, a checkbox. The selection lives in each MediaItem's select flag, so selectItems,
 * selectAll and setSelectView read and write the same objects the caller passed in. submitList and
 * removeItem renumber itemPosition to match the list order, and every change calls
 * notifyDataSetChanged, so the whole grid binds again.
 */
package com.renvofen.jlcam.ui.home.album

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.GlideApp
import com.renvofen.jlcam.R

/**
 * The grid of an album page. A tap opens the item (block(false, item)); a long press selects it and
 * asks for check mode (block(true, item)). In check mode a tap toggles the item's selection.
 */
class AlbumListAdapter(private val block: (checkView: Boolean, item: MediaItem) -> Unit) :
    RecyclerView.Adapter<AlbumListAdapter.ViewHolder>() {

    /**
     * The adapter's own list; getData hands out this same object, not a copy.
     */
    private val data = mutableListOf<MediaItem>()
    /**
     * Check mode: it decides whether the checkbox shows and whether a tap toggles the item or
     * opens it.
     */
    private var selectView = false

    /**
     * Worked out again on each read, in list order; empty when nothing is selected.
     */
    val selectItems: List<MediaItem>
        get() = data.filter { it.select }

    fun getData(): List<MediaItem> = data

    fun submitList(list: List<MediaItem>) {
        data.clear()
        data.addAll(list)
        updatePositions()
        notifyDataSetChanged()
    }

    // Leaving check mode clears the selection.
    fun setSelectView(enable: Boolean) {
        selectView = enable
        if (!enable) data.forEach { it.select = false }
        notifyDataSetChanged()
    }

    fun selectAll(select: Boolean) {
        data.forEach { it.select = select }
        notifyDataSetChanged()
    }

    fun removeItem(paths: Array<String>) {
        // removeAll returns true only if something matched, so a call with no matching path
        // neither renumbers nor redraws. Example: removing "a" from [a, b] leaves b with
        // itemPosition 0.
        if (data.removeAll { it.filePath in paths }) {
            updatePositions()
            notifyDataSetChanged()
        }
    }

    private fun updatePositions() = data.forEachIndexed { index, item -> item.itemPosition = index }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_album_media, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        GlideApp.with(holder.imageView).load(item.filePath).centerCrop().into(holder.imageView)
        holder.videoMark.visibility = if (item.isVideo) View.VISIBLE else View.GONE
        holder.checkBox.visibility = if (selectView) View.VISIBLE else View.GONE
        holder.checkBox.isChecked = item.select
        // Listeners are set on every bind because a recycled holder shows another item. In check
        // mode the checkbox is updated here directly, with no notify.
        holder.itemView.setOnClickListener {
            if (selectView) {
                item.select = !item.select
                holder.checkBox.isChecked = item.select
            } else {
                block(false, item)
            }
        }
        // The long press is consumed, so no tap follows it. The adapter doesn't enter check mode
        // itself: the caller must call setSelectView(true), which keeps this item selected.
        holder.itemView.setOnLongClickListener {
            if (!selectView) {
                item.select = true
                block(true, item)
            }
            true
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.imageView)
        val videoMark: View = view.findViewById(R.id.videoMark)
        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
    }
}
