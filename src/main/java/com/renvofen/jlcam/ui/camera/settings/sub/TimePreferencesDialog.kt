/*
 * Shows a bottom dialog with an hour, a minute and a second wheel, hiding the wheel the time type
 * leaves out. The setters store value, min and max and must be called before the dialog is first
 * shown, since onCreate reads them once. Done reads the wheels into a zero-padded text, hands it
 * to the done event and closes the dialog.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import java.util.Locale

/**
 * Picks a time with one wheel per field. timeType 1 gives "HH:MM:SS", 2 "HH:MM", 3 "MM:SS".
 */
class TimePreferencesDialog(context: Context, private val timeType: Int) :
    BottomSettingsDialog<String>(context) {

    /**
     * Each array is value, min, max, in that order.
     */
    private var hour = intArrayOf(0, 0, 23)
    private var minute = intArrayOf(0, 0, 59)
    private var sec = intArrayOf(0, 0, 59)
    private var doneEvent: ((TimePreferencesDialog, String) -> Unit)? = null

    fun setHour(value: Int, min: Int, max: Int) {
        // A max not above min falls back to the default: setHour(5, 0, 0) stores a max of 23.
        hour = intArrayOf(value, min, if (max > min) max else 23)
    }

    fun setMinute(value: Int, min: Int, max: Int) {
        minute = intArrayOf(value, min, if (max > min) max else 59)
    }

    fun setSec(value: Int, min: Int, max: Int) {
        sec = intArrayOf(value, min, if (max > min) max else 59)
    }

    fun setDoneButtonClickEvent(event: (TimePreferencesDialog, String) -> Unit): TimePreferencesDialog {
        doneEvent = event
        return this
    }

    override fun fullLayout(): Int = FULL_LAYOUT_ALL

    override fun contentLayout(): Int = R.layout.dialog_time_preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Type 3 hides the hours, type 2 the seconds; the minutes always show.
        picker(R.id.hourPicker, hour, timeType != 3)
        picker(R.id.minutePicker, minute, true)
        picker(R.id.secPicker, sec, timeType != 2)
    }

    private fun picker(id: Int, field: IntArray, shown: Boolean) {
        findViewById<NumberPicker>(id).apply {
            visibility = if (shown) View.VISIBLE else View.GONE
            // The range is set before the value, so NumberPicker clamps the value to the new
            // range.
            minValue = field[1]
            maxValue = field[2]
            value = field[0]
        }
    }

    override fun getResult(): String {
        val fields = mutableListOf<Int>()
        if (timeType != 3) fields.add(findViewById<NumberPicker>(R.id.hourPicker).value)
        fields.add(findViewById<NumberPicker>(R.id.minutePicker).value)
        if (timeType != 2) fields.add(findViewById<NumberPicker>(R.id.secPicker).value)
        // Each field is padded to two digits in Locale.US: type 2 with 7 and 5 gives "07:05", type
        // 1 with 1, 2 and 3 gives "01:02:03".
        return fields.joinToString(":") { String.format(Locale.US, "%02d", it) }
    }

    override fun doneButtonClickEvent() {
        // The result is read from the wheels before cancel() closes the dialog.
        doneEvent?.invoke(this, getResult())
        cancel()
    }
}
