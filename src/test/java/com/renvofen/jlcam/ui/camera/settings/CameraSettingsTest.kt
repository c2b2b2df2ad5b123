/*
 * Hosts CameraSettingsFragment in a bare AppCompatActivity and works the settings rows through the
 * dialogs they open. Each result is checked in the CameraServer's settings, the preference objects
 * or the Snackbar text. Rows are read by binding a fresh view holder for each adapter position, so
 * clicks go through PreferenceView whatever the RecyclerView has laid out. Most steps use
 * changes(), which records a key's server value, runs the action and waits until the value
 * differs. Failures are caused with camera.refuse or TestCamera.stop.
 */
package com.renvofen.jlcam.ui.camera.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.TestCamera
import com.renvofen.jlcam.ui.camera.settings.preferences.*
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The settings tab (CameraSettingsFragment in an activity) against the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class CameraSettingsTest {
    private val camera = TestCamera.camera
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: CameraSettingsFragment

    @After
    fun tearDown() {
        camera.clearRefusals()
        repeat(3) { idle(3000) } // Snackbars time out
    }

    /**
     * Moves the main looper's clock ahead by ms and runs everything posted up to then.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun openSettingsTab() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = CameraSettingsFragment()
        // commitNow attaches the fragment synchronously, so its view exists when rows() is called.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Waits until the adapter holds items loaded from the server.
        TestCamera.waitUntil { rows().isNotEmpty() }
    }

    /** Every row of a list, as its adapter binds it. */
    private fun rows(list: RecyclerView = fragment.requireView().findViewById(R.id.recyclerView)): List<PreferenceView> {
        val adapter = list.adapter as SettingsAdapter
        // Each position gets a new holder of view type 0, bound as the adapter would bind it;
        // these views are never attached to the list.
        return (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.view }
    }

    /**
     * Picks the first row whose preference is of type T, so a kind with several rows gives its
     * first.
     */
    private inline fun <reified T : Preference> row() = rows().first { it.preference is T }
    private inline fun <reified T : Preference> pref() = row<T>().preference as T
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun ok() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * Clicks the entry at index in the latest dialog's list.
     */
    private fun pick(index: Int) = (dialog() as AlertDialog).listView.performItemClick(null, index, 0)
    /**
     * Collects every view of the given type in the tree, root included, depth first, starting by
     * default from the latest dialog's window.
     */
    private fun <T : View> views(type: Class<T>, view: View = dialog().window!!.decorView): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { views(type, view.getChildAt(it)) } else emptyList()
    /**
     * Matches the exact text anywhere in the activity window, where Snackbar messages appear.
     */
    private fun shown(text: String) = views(TextView::class.java, activity.window.decorView).any { it.text.toString() == text }
    /**
     * Gives the next index in a cycle of count, so the value always changes: with count 3, "2"
     * gives 0 and "0" gives 1.
     */
    private fun next(key: String, count: Int) = (camera.setting(key)!!.toInt() + 1) % count

    /** Runs action and waits until the stand-in's key changes; returns the new value. */
    private fun changes(key: String, action: () -> Unit): String? {
        val before = camera.setting(key)
        action()
        // If the action leaves the value unchanged, this runs out its 5-second timeout and fails.
        TestCamera.waitUntil { camera.setting(key) != before }
        return camera.setting(key)
    }

    @Test
    fun settingsTabListsAndChangesEveryKind() {
        val minute = SimpleDateFormat("yyMMddHHmm")
        // The minute before opening is kept, so the check still passes if a minute boundary falls
        // during the wait.
        val started = minute.format(Date())
        openSettingsTab()
        // the clock sync sent the current time
        TestCamera.waitUntil { camera.setting("TimeDateYYMMDDhhmm") in setOf(started, minute.format(Date())) }

        // a row of every kind, with translated captions and the stand-in's values
        assertEquals(
            setOf(Preference::class, ListPreference::class, SwitchPreference::class, EditValuePreference::class,
                ScreenPreference::class, PeriodPreference::class, TimeLapsePreference::class, WifiPreference::class,
                GPSPreference::class, ResetPreference::class, FormatPreference::class),
            rows().map { it.preference!!::class }.toSet())
        // a shown row fills the list's width, so its title has room
        val listView = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // childCount stays 0 until the looper has run a layout pass.
        TestCamera.waitUntil { idle(20); listView.childCount > 0 }
        assertEquals(listView.width, listView.getChildAt(0).width)
        assertTrue(listView.getChildAt(0).findViewById<View>(R.id.titleView).width > 0)
        val photoSizes = listOf("5 MP", "8 MP", "12 MP")
        val version = rows().first { it.preference!!.key == "StringVersion" }
        assertEquals("Firmware Version" to camera.setting("StringVersion"), text(version, R.id.titleView) to text(version, R.id.summaryView))
        // The summary is photoSizes indexed by the server value, so "1" shows "8 MP".
        assertEquals("Photo Size" to photoSizes[camera.setting("PhotoResolution")!!.toInt()],
            text(row<ListPreference>(), R.id.titleView) to text(row<ListPreference>(), R.id.summaryView))

        // each kind changes the stand-in's value
        changes("PhotoResolution") { row<ListPreference>().performClick(); pick(next("PhotoResolution", 3)) }
        changes("BeepSound") { row<SwitchPreference>().performClick() }
        assertEquals("CAM0042", changes("SerialNoSet") {
            row<EditValuePreference>().performClick()
            // The dialog has one switch and one text field, and checking the switch makes
            // SerialNoEn "0".
            views(Switch::class.java).single().isChecked = true
            views(EditText::class.java).single().setText("CAM0042")
            ok()
        })
        assertEquals("0", camera.setting("SerialNoEn"))
        changes("DateFormat") {
            row<ScreenPreference>().performClick()
            // The screen row opens a dialog with its own list, which rows() reads from that
            // RecyclerView.
            rows(views(RecyclerView::class.java).single()).first { it.preference!!.key == "DateFormat" }.performClick()
            pick(next("DateFormat", 3))
        }
        changes("TargetRecordingTime") { row<PeriodPreference>().performClick(); views(Switch::class.java).single().toggle(); ok() }
        row<TimeLapsePreference>().performClick()
        // The outer dialog is kept because dialog() returns the inner picker once it opens; done
        // is pressed on the inner dialog first, then on the outer.
        val timeLapse = dialog()
        timeLapse.findViewById<View>(R.id.tlItemView).performClick()
        dialog().findViewById<NumberPicker>(R.id.minutePicker).value = 7
        dialog().findViewById<View>(R.id.bottomDoneButton).performClick()
        timeLapse.findViewById<View>(R.id.bottomDoneButton).performClick()
        // Characters 2 to 4 of HHMMSS are the minutes, as in "000700".
        TestCamera.waitUntil { camera.setting("TimeLapseMode") == "1" && camera.setting("TimeLapseHHMMSS")!!.substring(2, 4) == "07" }
        assertEquals("newpass99", changes("WifiKey") {
            row<WifiPreference>().performClick()
            // The second text field of the Wi-Fi dialog takes the key.
            views(EditText::class.java)[1].setText("newpass99")
            ok()
        })
        TestCamera.waitUntil { shown(activity.getString(R.string.restart_camera)) }
        // Lets the restart Snackbar time out before the next message is looked for.
        idle(3000)
        // GPS switched on with a value sends it
        val position = "22.${System.nanoTime() % 1000}_114.1"
        // position changes from run to run through nanoTime % 1000, because changes() waits for a
        // value different from the current one; for example "22.417_114.1".
        assertEquals(position, changes("SetGPS_Info") {
            row<GPSPreference>().performClick()
            dialog().findViewById<Switch>(R.id.switchView).isChecked = true
            dialog().findViewById<EditText>(R.id.gpsValueView).setText(position)
            dialog().findViewById<View>(R.id.okButton).performClick()
        })
        assertEquals("1", camera.setting("GPS_En"))
        // a value without "_" goes as the latitude alone, which the camera refuses
        row<GPSPreference>().performClick()
        dialog().findViewById<EditText>(R.id.gpsValueView).setText("22.5")
        dialog().findViewById<View>(R.id.okButton).performClick()
        TestCamera.waitUntil { shown(activity.getString(R.string.failed_setting, pref<GPSPreference>().title)) }
        assertEquals(position, camera.setting("SetGPS_Info"))
        idle(3000)
        // A photo is taken so the format has something to remove, and the wait then needs a count
        // of 0.
        camera.takePhoto()
        row<FormatPreference>().performClick()
        ok()
        TestCamera.waitUntil { camera.photoCount() == 0 }

        // a refused change (a password shorter than the camera's minimum) is restored and reported
        val wifi = pref<WifiPreference>()
        // copy() comes before the edit, and notifyChange() then puts the change through without a
        // dialog.
        wifi.copy()
        wifi.password = "short"
        wifi.notifyChange()
        // setting drops back to false once the server's answer has been handled.
        TestCamera.waitUntil { !wifi.setting }
        assertEquals("newpass99" to "newpass99", wifi.password to camera.setting("WifiKey"))
        TestCamera.waitUntil { shown(activity.getString(R.string.failed_setting, wifi.title)) }

        // reset puts the defaults back and reloads the list
        val list = pref<ListPreference>()
        // list still points to the ListPreference from before the reset, which tells the reloaded
        // list apart.
        row<ResetPreference>().performClick()
        ok()
        TestCamera.waitUntil { camera.setting("WifiKey") != "newpass99" }
        // Passes only for a ListPreference row that is a new object, showing the list was rebuilt,
        // whose summary matches the server's resolution.
        TestCamera.waitUntil {
            rows().firstOrNull { it.preference is ListPreference }
                ?.takeIf { it.preference !== list }
                ?.let { text(it, R.id.summaryView) } == photoSizes[camera.setting("PhotoResolution")!!.toInt()]
        }
    }

    @Test
    fun viewMadeAgainLeavesNoObserverOfTheOldOne() {
        openSettingsTab()
        // Kotlin keeps a delegated property's Lazy in the field viewModel$delegate, and its value
        // is the fragment's view model.
        val model = ReflectionHelpers.getField<Lazy<CameraSettingsViewModel>>(fragment, "viewModel\$delegate").value
        // the view goes (as on the back stack): its result and list observers go with it
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // detach removes the fragment's view but keeps the fragment, and both LiveData must have
        // lost every observer along with the view.
        assertTrue(!model.menuList.hasObservers() && !model.settingResult.hasObservers())
    }

    @Test
    fun refusedOrFailedChangesAreRestored() {
        openSettingsTab()
        // each kind (one per view model branch), refused: its value comes back
        fun restored(key: String, pref: Preference, change: () -> Unit, value: () -> Any) {
            // key is the assertion's message, so a failure shows which kind did not restore its
            // value.
            camera.refuse(key)
            val before = value()
            change()
            TestCamera.waitUntil { !pref.setting }
            assertEquals(key, before, value())
        }
        // Calls copy(), then makes the edit, then calls notifyChange(), the same order the Wi-Fi
        // step uses.
        fun Preference.send(change: () -> Unit) { copy(); change(); notifyChange() }
        val list = pref<ListPreference>()
        // Each kind refuses its own key and edits the fields that kind sends.
        restored("PhotoResolution", list, { list.send { list.value = "${next("PhotoResolution", 3)}" } }) { list.value }
        val edit = pref<EditValuePreference>()
        restored("SerialNoSet", edit, { edit.send { edit.value = "X"; edit.toggle = !edit.toggle } }) { edit.value to edit.toggle }
        val period = pref<PeriodPreference>()
        restored("TargetRecordingTime", period, { period.send { period.toggle = !period.toggle; period.timeStart = "01:00" } }) {
            period.toggle to period.timeStart
        }
        val lapse = pref<TimeLapsePreference>()
        // Sets position 1 with a new time, and the check covers both fields.
        restored("TimeLapseMode", lapse, { lapse.send { lapse.position = 1; lapse.time = "00:09:30" } }) { lapse.position to lapse.time }
        // Refusals are cleared so that the outage below is the only cause of failure.
        camera.clearRefusals()
        // the camera not answering at all
        TestCamera.stop()
        try {
            // The next index comes from the preference's own value, because next() reads the
            // stopped server.
            restored("PhotoResolution", list, { list.send { list.value = "${(list.value.toInt() + 1) % 3}" } }) { list.value }
        } finally {
            // Reading TestCamera.camera starts a new server even when the assertion throws, so the
            // code after this has a server again.
            TestCamera.camera
        }
        // The failure Snackbar must name the list preference's title.
        TestCamera.waitUntil {
            idle(100)
            shown(activity.getString(R.string.failed_setting, list.title))
        }
    }
}
