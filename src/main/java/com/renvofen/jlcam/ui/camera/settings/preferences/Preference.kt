package com.renvofen.jlcam.ui.camera.settings.preferences

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import m.mifan.ui.widget.dp

/**
 * One settings row. A plain Preference only shows its title and summary; the subclasses edit a
 * value on click, send it through the change event and put it back with restore().
 */
open class Preference {
    open var title: String = ""
    open var key: String = ""
    open var summary: String = ""
    /** The value sent to the camera under key. */
    open val setValue: String
        get() = ""
    var enable: Boolean = true
    /** True while a change is on its way to the camera. */
    var setting: Boolean = false

    protected var event: PreferenceChangeEvent? = null

    interface PreferenceChangeEvent {
        fun onPreferenceChange(preference: Preference, restore: Boolean)
    }

    fun setChangeEvent(event: PreferenceChangeEvent?) {
        this.event = event
    }

    fun notifyChange(restore: Boolean = false) {
        event?.onPreferenceChange(this, restore)
    }

    /** Keeps the current value so that restore() can put it back. */
    open fun copy() {}

    /** Puts back the value kept by copy() and notifies with restore = true. */
    open fun restore() {}

    open fun onClick(viewDelegate: PreferenceViewDelegate) {}

    /** Shows a dialog with this row's title, views in a column padded by 20dp, Cancel and OK. */
    protected fun showForm(context: Context, vararg views: View, onOk: DialogInterface.OnClickListener?): AlertDialog {
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp, 20.dp, 20.dp, 0)
            views.forEach { addView(it) }
        }
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, onOk)
            .show()
    }
}
