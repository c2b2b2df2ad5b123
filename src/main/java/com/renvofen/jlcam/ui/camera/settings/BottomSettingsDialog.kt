package com.renvofen.jlcam.ui.camera.settings

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView
import com.renvofen.jlcam.R

/**
 * A dialog at the bottom of the screen: the frame from fullLayout() (a title, a done button and a
 * slot) with contentLayout() inflated into the slot. The done button calls doneButtonClickEvent().
 */
abstract class BottomSettingsDialog<T>(context: Context) : Dialog(context) {

    companion object {
        /** The frame with the title bar, the done button and the content slot. */
        val FULL_LAYOUT_ALL = R.layout.dialog_bottom_settings
    }

    abstract fun fullLayout(): Int

    abstract fun contentLayout(): Int

    /** The value picked in the dialog. */
    abstract fun getResult(): T

    open fun doneButtonClickEvent() {
        cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(fullLayout())
        LayoutInflater.from(context)
            .inflate(contentLayout(), findViewById<FrameLayout>(R.id.bottomContentView), true)
        findViewById<TextView>(R.id.bottomDoneButton).setOnClickListener { doneButtonClickEvent() }
        window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    protected fun setTitleByInternal(title: String) {
        findViewById<TextView>(R.id.bottomTitleView).text = title
    }
}
