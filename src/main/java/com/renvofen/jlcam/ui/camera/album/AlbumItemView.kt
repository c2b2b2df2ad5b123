/*
 * Inflates its cell layout into itself once, then fills it from any ItemData. Glide loads getImage
 * into the thumbnail, and the checked and downloaded marks are shown or set to GONE according to
 * the two boolean getters.
 */
package com.renvofen.jlcam.ui.camera.album

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.renvofen.jlcam.R

/**
 * One cell of the camera album: the thumbnail, the size text, and the checked and downloaded marks.
 */
class AlbumItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface ItemData {
        fun getImage(): String
        fun isChecked(): Boolean
        fun getSizeText(context: Context): String
        fun isDownload(): Boolean
    }

    private val thumbView: ImageView
    private val sizeTextView: TextView
    private val checkedView: View
    private val downloadedView: View

    init {
        LayoutInflater.from(context).inflate(R.layout.view_album_item, this, true)
        thumbView = findViewById(R.id.thumbView)
        sizeTextView = findViewById(R.id.sizeTextView)
        checkedView = findViewById(R.id.checkedView)
        downloadedView = findViewById(R.id.downloadedView)
    }

    /**
     * Every view is set on each call, so reusing this cell for another item leaves none of the
     * previous item's state. Loading into the same ImageView replaces any earlier Glide request
     * for it.
     */
    fun setData(data: ItemData) {
        Glide.with(thumbView).load(data.getImage()).into(thumbView)
        sizeTextView.text = data.getSizeText(context)
        checkedView.visibility = if (data.isChecked()) View.VISIBLE else View.GONE
        downloadedView.visibility = if (data.isDownload()) View.VISIBLE else View.GONE
    }
}
