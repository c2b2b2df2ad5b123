/*
 * Edits an on/off switch with a start and a stop time in one form, each time row opening an
 * hour/minute picker. The rows keep their picked time in their tag until OK. OK then keeps the old
 * values with copy(), reads switch and tags, redraws the row and reports the change; restore()
 * puts the kept values back.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import android.widget.Switch
import android.widget.TextView
import com.renvofen.jlcam.ui.camera.settings.sub.TimePreferencesDialog
import m.mifan.ui.widget.dp

/**
 * A switch with a start and a stop time ("HH:MM"); toggle true means on, which the camera reads
 * as "0".
 */
class PeriodPreference(
    val on: String,
    val off: String,
    checked: Boolean,
    val onTitle: String,
    val offTitle: String,
    var timeStart: String,
    var timeStop: String
) : Preference() {

    var toggle = checked

    private var copyToggle = toggle
    private var copyStart = timeStart
    private var copyStop = timeStop

    override var summary: String = ""
        get() = if (toggle) "$on $timeStart - $timeStop" else off
        set(value) {
            field = value
        }

    override fun copy() {
        super.copy()
        copyToggle = toggle
        copyStart = timeStart
        copyStop = timeStop
    }

    override fun restore() {
        super.restore()
        toggle = copyToggle
        timeStart = copyStart
        timeStop = copyStop
        notifyChange(true)
    }

    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        val context = viewDelegate.view.context
        val switch = Switch(context).apply {
            text = on
            isChecked = toggle
        }
        // Each time row shows "title time" and opens an hour/minute picker.
        fun timeRow(caption: String, time: String) = TextView(context).apply {
            text = "$caption $time"
            // The tag holds the row's current time text, so the form reads the picked value, not
            // the shown caption.
            tag = time
            setPadding(0, 10.dp, 0, 10.dp)
            setOnClickListener {
                // A part that is missing or not a number becomes 0: "7:5" gives 7 and 5, "" gives
                // 0 and 0.
                val fields = (tag as String).split(":")
                // Type 2 shows hours and minutes only, and its result is zero-padded, e.g.
                // "07:05".
                TimePreferencesDialog(context, 2).apply {
                    setHour(fields.getOrNull(0)?.toIntOrNull() ?: 0, 0, 23)
                    setMinute(fields.getOrNull(1)?.toIntOrNull() ?: 0, 0, 59)
                }.setDoneButtonClickEvent { _, picked ->
                    tag = picked
                    text = "$caption $picked"
                }.show()
            }
        }
        val startView = timeRow(onTitle, timeStart)
        val stopView = timeRow(offTitle, timeStop)
        showForm(context, switch, startView, stopView) { _, _ ->
            copy()
            toggle = switch.isChecked
            timeStart = startView.tag as String
            timeStop = stopView.tag as String
            viewDelegate.updatePreference(this)
            notifyChange()
        }
    }
}
