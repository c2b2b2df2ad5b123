package com.renvofen.jlcam.ui.widget

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The vertical list layout of the settings rows; a row without layout params fills the list's width. */
class NiceLinearLayoutManager(context: Context) : LinearLayoutManager(context) {

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
}
