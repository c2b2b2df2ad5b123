/*
 * These tests feed PreferenceBuilder a small menu JSON and check the rows it builds: their kinds,
 * titles, summaries and parsed fields. The build helper wraps the given entries in a "Menu
 * Description" object and adds a trailing NUL character. It pairs this with a current-values
 * object, a dictionary that maps indices 6 and 7 to "An" and "Aus", and a GPS JSON text. The entry
 * helper makes one entry whose caption and get cmd are the same text, with On/Off items by
 * default. Each test reads the rows by position, so the order of the entries passed to build is
 * the order asserted.
 */
package com.renvofen.jlcam.ui.camera.settings

import com.renvofen.jlcam.ui.camera.settings.preferences.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PreferenceBuilder's rules: menu JSON + current values + dictionary + GPS info -> rows. */
@RunWith(RobolectricTestRunner::class)
class PreferenceBuilderTest {
    /**
     * These items carry "Caption Trans Idx" 6 and 7, so any summary or label taken from them shows
     * up as the dictionary's "An"/"Aus" rather than "On"/"Off".
     */
    private val onOff = """"item":[{"Caption":"On","Caption Trans Idx":6},{"Caption":"Off","Caption Trans Idx":7}]"""

    /**
     * Passing extra replaces the On/Off items entirely, so an entry given its own item list has no
     * On/Off choices.
     */
    private fun entry(cmd: String, extra: String = onOff) = """{"Caption":"$cmd","get cmd":"$cmd",$extra}"""

    /**
     * The menu text ends in a NUL character, and build still returns rows, so the builder
     * tolerates that trailing character.
     */
    private fun build(vararg menu: String, values: String = "{}", gps: String = "{}") = PreferenceBuilder(
        """{"Menu Description":{"Menu":[${menu.joinToString(",")}]}}""" + "\u0000",
        PreferenceCurrentValues(values), PreferenceTranslate("""{"6":"An","7":"Aus"}"""), gps
    ).build()

    @Test
    fun kindsFollowTheGetCmd() {
        // Expected kinds by get cmd: FW Version and TimeDate give plain rows, AudioRecording a
        // switch, PasswordProtectionMode an editable value, and the two wifi entries differ only
        // in their children. The time-and-date entry gives a screen, and VideoSize a list.
        val list = build(
            entry("FW Version", """"Number":"1. """"), entry("TimeDateYYMMDDhhmm"), entry("AudioRecording"),
            entry("PasswordProtectionMode"), entry("nocmd_wifi_settings", """"item":[{"get cmd":"ESSID"}]"""),
            entry("nocmd_wifi_settings", """"item":[{"get cmd":"ESSID","min length":6,"fixed end":5},{"get cmd":"WifiKey"}]"""),
            entry("nocmd_time_and_date", """"item":[{"get cmd":"TimeDateYYMMDDhhmm"},{"get cmd":"DateFormat",$onOff}]"""),
            entry("VideoSize"),
            values = """{"FW Version":"V2","AudioRecording":"0","PasswordProtectionMode":"1","Password":"9999",
                "ESSID":"CAM-01","WifiKey":"secret12","VideoSize":"1","DateFormat":"0"}"""
        )
        // The first nocmd_wifi_settings entry has only an ESSID child and stays a plain
        // Preference, while the one with ESSID and WifiKey children becomes a WifiPreference.
        assertEquals(
            listOf(Preference::class, Preference::class, SwitchPreference::class, EditValuePreference::class,
                Preference::class, WifiPreference::class, ScreenPreference::class, ListPreference::class),
            list.map { it::class })
        // The title is the entry's Number followed by its caption ("1. " + "FW Version"), and the
        // summary is the current value stored under its get cmd.
        assertEquals("1. FW Version" to "V2", list[0].title to list[0].summary)
        assertTrue((list[2] as SwitchPreference).isChecked()) // "0" is on
        (list[3] as EditValuePreference).run {
            assertFalse(toggle)
            assertEquals(listOf("9999", "An", "Aus"), listOf(value, on, off)) // value from "Password", translated
        }
        (list[5] as WifiPreference).run {
            assertEquals(listOf("CAM-01", "secret12"), listOf(ssid, password))
            // min length 6 and fixed end 5 come from the ESSID child, and the absent fixed start
            // reads as -1.
            assertEquals(listOf(6, -1, 5), listOf(ssidMinLength, ssidFixedStart, ssidFixedEnd))
        }
        // the first child is skipped
        assertEquals(listOf("DateFormat"), (list[6] as ScreenPreference).preferences.map { it.key })
        // The value acts as an index into the items, not as a caption to match: "1" selects the
        // second item, whose index 7 translates to "Aus".
        assertEquals("VideoSize" to "Aus", list[7].key to list[7].summary) // value "1" is the second item
    }

    @Test
    fun timesAndTimeLapseBounds() {
        // Only the first item holds the two data descriptions. Their get cmds A and B name the
        // values for the start and stop times, and their captions S and E become the on and off
        // titles.
        val period = entry("TargetRecordingTime", """"item":[{"Caption":"On","data description 2":{"Caption":"S",
            "get cmd":"A"},"data description 3":{"Caption":"E","get cmd":"B"}},{"Caption":"Off"}]""")
        // type from the second item (HHMM: its max key wins over its min key); from the first (MMSS)
        val lapseHHMM = entry("TimeLapseMode", """"item":[{"Caption":"N"},{"Caption":"T","minMMSS":"0005","maxHHMM":"2359"}]""")
        // The first item has both minHHMMSS and maxMMSS, and the third item "O" supplies the off
        // title asserted on the last row.
        val lapseMMSS = entry("TimeLapseMode", """"item":[{"Caption":"N","minHHMMSS":"000005","maxMMSS":"5959"},
            {"Caption":"T","maxMMSS":"0100"},{"Caption":"O"}]""")
        // Both time-lapse rows read the same TimeLapseMode and TimeLapseHHMMSS values, so they
        // differ only in their bounds.
        val list = build(period, lapseHHMM, lapseMMSS, values = """{"A":"0830","B":"12345","TimeLapseMode":"x","TimeLapseHHMMSS":"013000"}""")
        (list[0] as PeriodPreference).run { assertEquals(listOf("08:30", "12:34:5", "S", "E"), listOf(timeStart, timeStop, onTitle, offTitle)) }
        (list[1] as TimeLapsePreference).run {
            // "013000" splits into pairs as "01:30:00".
            assertEquals(0 to "01:30:00", position to time) // a non-numeric mode counts as 0
            // The row's type is HHMM, so only maxHHMM "2359" fills tlMax, and minMMSS "0005" is
            // dropped. No third item exists, so the off title is empty.
            assertEquals(listOf("", "", "", "2359", ""), listOf(normalMin, normalMax, tlMin, tlMax, offTitle))
        }
        (list[2] as TimeLapsePreference).run {
            // The type is MMSS, so minHHMMSS is dropped while maxMMSS "5959" and the second item's
            // "0100" are kept. The third item's caption "O" is the off title.
            assertEquals(listOf("", "5959", "", "0100", "O"), listOf(normalMin, normalMax, tlMin, tlMax, offTitle))
        }
    }

    @Test
    fun resetAndFormatHints() {
        // In the raw string "\\n" reaches the JSON as an escaped backslash, so the decoded hint
        // holds a literal backslash-n. The expected "Sure?Yes" shows that the text through the
        // colon and that sequence are both removed. The item's "ignored" caption never appears.
        val reset = """{"Caption":"R","get cmd":"Reset","Top hint":{"Caption":"Reset:Sure?\\nYes"},
            "item":[{"Data description 1":{"Caption":"ignored"}}]}"""
        // Format has no Top hint, so its hint is empty. Its summary comes from "Data description
        // 1", where the literal backslash-n is removed but the following space is kept.
        val format = """{"Caption":"F","get cmd":"Format","item":[{"Data description 1":{"Caption":"Wipe\\n all"}}]}"""
        // The destructuring needs at least two rows, one per entry.
        val (r, f) = build(reset, format)
        (r as ResetPreference).run { assertEquals(listOf("R", "Sure?Yes", "Sure?Yes"), listOf(title, hint, summary)) }
        (f as FormatPreference).run { assertEquals(listOf("F", "", "Wipe all"), listOf(title, hint, summary)) }
    }

    @Test
    fun gpsSummaryIsLatitudeUnderscoreLongitude() {
        val gps = entry("GPS_En")
        (build(gps, values = """{"GPS_En":"1"}""", gps = """{"Latitude":"22.5","Longitude":"114.1"}""")[0] as GPSPreference).run {
            // The summary joins latitude and longitude with "_", and the GPS_En value "1" is both
            // the entry value and the set value.
            assertEquals(listOf("22.5_114.1", "1", "1"), listOf(summary, entryValue, setValue))
        }
        // An empty longitude gives an empty summary instead of a half coordinate.
        assertEquals("", build(gps, gps = """{"Latitude":"22.5","Longitude":""}""")[0].summary)
        // GPS text that is not JSON also gives an empty summary and does not stop the build.
        assertEquals("", build(gps, gps = "not json")[0].summary)
    }
}
