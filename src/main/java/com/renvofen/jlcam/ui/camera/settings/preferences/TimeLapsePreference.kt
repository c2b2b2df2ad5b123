/*
 * Holds a time-lapse setting as a mode position plus a time string, with a title, caption, min and
 * max string for each mode given at construction. copy() snapshots position and time, and
 * restore() writes them back and calls notifyChange(true), so copy() must run before any edit that
 * may later be undone. A click opens TimeLapsePreferenceDialog with this object and timeType
 * unless setting is true.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import com.renvofen.jlcam.ui.camera.settings.sub.TimeLapsePreferenceDialog

class TimeLapsePreference(
    val normalTitle: String,
    val normalTitleCaption: String,
    val tlTitle: String,
    val tlTitleCaption: String,
    val offTitle: String,
    val offTitleCaption: String,
    var position: Int,
    var time: String,
    val normalMin: String,
    val tlMin: String,
    val normalMax: String,
    val tlMax: String,
    private val timeType: Int
) : Preference() {

    override var summary: String = ""
        get() {
            // The getter derives the summary from position: 0 gives normalTitle, 1 gives tlTitle,
            // and any other value, such as 2 or -1, gives offTitle.
            return when (position) {
                0 -> normalTitle
                1 -> tlTitle
                else -> offTitle
            }
        }
        set(value) {
            field = value
        }

    /**
     * The snapshot starts equal to the constructor values, so calling restore() before any copy()
     * returns to them.
     */
    private var copyPosition = position

    private var copyTime = time


    override fun restore() {
        super.restore()
        position = copyPosition
        time = copyTime
        this.notifyChange(true)
    }


    override fun copy() {
        super.copy()
        copyPosition = position
        copyTime = time
    }


    override fun onClick(viewDelegate: PreferenceViewDelegate) {
        if (setting) return
        TimeLapsePreferenceDialog(
            viewDelegate.view.context,
            timeType,
            this,
            viewDelegate
        ).show()
    }

    override fun toString(): String {
        return "TimeLapsePreference(normalTitle='$normalTitle', normalTitleValue='$normalTitleCaption', tlTitle='$tlTitle', tlTitleValue='$tlTitleCaption', offTitle='$offTitle', offTitleValue='$offTitleCaption', position=$position, time='$time', normalMin='$normalMin', tlMin='$tlMin', normalMax='$normalMax', tlMax='$tlMax', copyPosition=$copyPosition, copyTime='$copyTime')"
    }

}
