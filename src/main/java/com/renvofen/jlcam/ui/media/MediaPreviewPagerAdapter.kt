package com.renvofen.jlcam.ui.media

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import uk.co.senab.photoview.PhotoView

/**
 * One page per item: a zoomable photo, or a video's cover. A tap on a page calls block with its
 * item. The list is the caller's own, so its removals show after notifyDataSetChanged.
 */
class MediaPreviewPagerAdapter(
    private val list: MutableList<PreviewItem>,
    private val block: (PreviewItem) -> Unit
) : PagerAdapter() {

    override fun getCount(): Int = list.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = list[position]
        val view = if (item.isPreviewVideo) {
            ImageView(container.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        } else {
            PhotoView(container.context)
        }
        view.setOnClickListener { block(item) }
        Glide.with(view)
            .load(if (item.isPreviewVideo) item.previewCoverUrl else item.previewUrl)
            .into(view)
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    // pages are rebuilt after a removal, so none keeps showing a removed item
    override fun getItemPosition(obj: Any): Int = POSITION_NONE

    fun removeAt(index: Int) {
        list.removeAt(index)
        notifyDataSetChanged()
    }
}
