/*
 * Bottom-sheet dialog that lets the user pick one of up to three time-lapse options and edit a
 * time value for that choice, then writes both back to a TimeLapsePreference. onCreate checks the
 * stored position, copies the stored time, wires the row clicks and hides any row whose title is
 * empty. Tapping a row records its position and, unless that row's caption reads "off", opens a
 * TimePreferencesDialog seeded from the stored time and min/max bounds. That dialog's done
 * callback replaces the pending time. Nothing reaches the preference until doneButtonClickEvent
 * commits the position and time and hands the preference to the view delegate.
 */
package com.renvofen.jlcam.ui.camera.settings.sub

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.camera.settings.BottomSettingsDialog
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceViewDelegate
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference
import java.util.Locale

class TimeLapsePreferenceDialog(
    context: Context,
    private val timeType: Int,
    private val preference: TimeLapsePreference,
    private val viewDelegate: PreferenceViewDelegate,
) : BottomSettingsDialog<Any>(context) {

    /**
     * Pending selection (0 normal, 1 time-lapse, 2 off), committed to the preference only when
     * done is pressed.
     */
    private var itemPosition = 0
    /**
     * Pending time string, overwritten by the nested time dialog's done callback.
     */
    private var time = ""

    override fun fullLayout(): Int = FULL_LAYOUT_ALL

    override fun contentLayout(): Int = R.layout.dialog_timelapse

    override fun getResult(): Any = TODO("not implemented")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置选中item
        selectItem(preference.position)

        // 设置默认值
        time = preference.time

        // 常规item
        findViewById<LinearLayout>(R.id.normalItemView).setOnClickListener {
            selectItem(0)
            // The caption is lowercased before comparing, so "OFF" or "Off" also suppresses the
            // time picker.
            if (preference.normalTitleCaption.toLowerCase(Locale.getDefault()) != "off") showTimeSetDialog(0)
        }

        findViewById<LinearLayout>(R.id.tlItemView).setOnClickListener {
            Log.d("123->",preference.toString())
            selectItem(1)
            if (preference.tlTitleCaption.toLowerCase(Locale.getDefault()) != "off") showTimeSetDialog(1)
        }

        findViewById<LinearLayout>(R.id.offItemView).setOnClickListener {
            if (preference.offTitleCaption.toLowerCase(Locale.getDefault()) != "off") showTimeSetDialog(2)
            selectItem(2)
        }

        // 设置标题
        if (preference.normalTitle.isEmpty()) {
            findViewById<LinearLayout>(R.id.normalItemView)
                .visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.normalTitleView)
                .text = preference.normalTitle
        }

        if (preference.tlTitle.isEmpty()) {
            findViewById<LinearLayout>(R.id.tlItemView)
                .visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tlTitleView)
                .text = preference.tlTitle
        }

        if (preference.offTitle.isEmpty()) {
            findViewById<LinearLayout>(R.id.offItemView)
                .visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.offTitleView)
                .text = preference.offTitle
        }

        setTitleByInternal(preference.title)
    }


    override fun doneButtonClickEvent() {
        preference.copy()
        preference.apply {
            position = itemPosition
            time = this@TimeLapsePreferenceDialog.time
            // Notify only after both position and time are assigned, so listeners see a consistent
            // pair.
            notifyChange()
        }
        viewDelegate.updatePreference(preference)

        cancel()

    }

    // -------------------------------------- 点击事件处理 ----------------------------------------

    /**
     * 显示时间设置对话框
     */
    private fun showTimeSetDialog(type: Int) {
        // Bounds come from formatTime; type 0 takes the normal bounds and every other type takes
        // the time-lapse bounds.
        val min = if (type == 0) formatTime(preference.normalMin) else formatTime(preference.tlMin)
        val max = if (type == 0) formatTime(preference.normalMax) else formatTime(preference.tlMax)

        val timeStr = preference.time.split(":")

        val timePreferenceDialog = TimePreferencesDialog(context, timeType)

        // index walks the split fields. When timeType is 3 there is no hour, so minutes read index
        // 0; for example, "05:30" gives minute 5 and second 30. When timeType is 2 the seconds are
        // skipped.
        var index = 0
        // 设置小时数值
        if (timeType != 3) {
            timePreferenceDialog.setHour(
                timeStrToInt(timeStr.getOrNull(0)),
                timeStrToInt(min.getOrNull(0)),
                timeStrToInt(max.getOrNull(0))
            )
            index++
        }
        // 设置分钟数值
        timePreferenceDialog.setMinute(
            timeStrToInt(timeStr.getOrNull(index)),
            timeStrToInt(min.getOrNull(index)),
            timeStrToInt(max.getOrNull(index))
        )
        index++
        // 设置秒数值
        if (timeType != 2) {
            timePreferenceDialog.setSec(
                timeStrToInt(timeStr.getOrNull(index)),
                timeStrToInt(min.getOrNull(index)),
                timeStrToInt(max.getOrNull(index))
            )
        }

        timePreferenceDialog.setDoneButtonClickEvent { _, time ->
            this.time = time
        }.show()
    }

    /**
     * Missing or non-numeric fields become 0, so short or malformed strings never throw.
     */
    private fun timeStrToInt(timeStr: String?): Int = timeStr?.toIntOrNull() ?: 0

    /**
     * Keeps the three radio buttons mutually exclusive; any other position unchecks all of them
     * but is still stored.
     */
    private fun selectItem(position: Int) {
        findViewById<RadioButton>(R.id.normalRadioButton).isChecked = (position == 0)
        findViewById<RadioButton>(R.id.tlRadioButton).isChecked = (position == 1)
        findViewById<RadioButton>(R.id.offRadioButton).isChecked = (position == 2)
        itemPosition = position
    }

    /**
     * 格式化时间数据为 时、分、秒 格式 (00:00:00)
     * @param time String
     * @return List<String>
     */
    private fun formatTime(time: String): List<String> {
        // Colon form such as "01:02:03" is split directly; otherwise digits are grouped in pairs
        // below.
        if (time.contains(":")) {
            val split = time.split(":")
            if (split.isNotEmpty()) {
                return split
            }
        }

        // For example, "010203" gives ["01","02","03"]. A trailing odd character is dropped, so
        // "12345" gives ["12","34"], and an empty string yields an empty list.
        val result = mutableListOf<String>()
        var temp = ""
        time.forEachIndexed { index, c ->
            temp += c
            // A pair is closed after every second character (index 1, 3, 5 and so on).
            if ((index + 1) % 2 == 0) {
                result.add(temp)
                temp = ""
            }
        }
        return result
    }
}
