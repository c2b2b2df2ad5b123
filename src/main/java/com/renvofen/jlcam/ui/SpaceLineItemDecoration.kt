package com.renvofen.jlcam.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [space] pixels between the items of a list or grid: half of it on every side of an item,
 * so two neighbours are a whole [space] apart.
 */
class SpaceLineItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val half = space / 2
        outRect.set(half, half, half, half)
    }
}
