/*
 * Drives WifiCamera's suspending calls against the shared CameraServer from TestCamera, inside
 * runBlocking, and checks what each call sent or left alone through the server's own record of
 * mode and settings. A test makes the server turn down one key with camera.refuse(key). tearDown
 * calls clearRefusals() after every test, so the next test starts with every key accepted.
 */
package com.renvofen.jlcam.camera

import com.renvofen.jlcam.TestCamera
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The camera client's rules, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class WifiCameraTest {
    private val camera = TestCamera.camera

    @After
    fun tearDown() = camera.clearRefusals()

    @Test
    fun setModeKeepsTheModeOnlyOnSuccess() = runBlocking {
        assertTrue(WifiCamera.setMode("VideoCapture").success)
        assertTrue(WifiCamera.setMode("Setup").success)
        // From here on the server turns down PhotoCapture, so the next setMode must report
        // failure.
        camera.refuse("PhotoCapture")
        assertFalse(WifiCamera.setMode("PhotoCapture").success)
        // still in Setup with VideoCapture as the media mode, so the preview goes back to VideoCapture
        WifiCamera.checkPreviewEnable()
        // The refused PhotoCapture must not replace VideoCapture as the mode the client falls back
        // to.
        assertEquals("VideoCapture", camera.mode())
    }

    @Test
    fun settingRules() = runBlocking {
        val time = camera.setting("TimeLapseHHMMSS")
        // With mode 2 the time is not applied: TimeLapseHHMMSS keeps the value read above, and
        // only TimeLapseMode becomes "2".
        WifiCamera.timeLapseSet(2, "000200")
        assertEquals(time, camera.setting("TimeLapseHHMMSS"))
        assertEquals("2", camera.setting("TimeLapseMode"))
        // With mode 1 both keys are written, here "000300" and "1".
        assertTrue(WifiCamera.timeLapseSet(1, "000300").success)
        assertEquals("000300" to "1", camera.setting("TimeLapseHHMMSS") to camera.setting("TimeLapseMode"))

        // the switch goes inverted: on is "0"
        assertTrue(WifiCamera.valueSet(true, "CAM0042", "SerialNoEn").success)
        assertEquals("0" to "CAM0042", camera.setting("SerialNoEn") to camera.setting("SerialNoSet"))
        // false maps to "1" for the inverted switch, and the value goes to Password.
        WifiCamera.valueSet(false, "4321", "PasswordProtectionMode")
        assertEquals("1" to "4321", camera.setting("PasswordProtectionMode") to camera.setting("Password"))
        assertTrue(WifiCamera.targetRecordingTimeSet(true, "0700", "1900").success)
        assertEquals(listOf("0", "0700", "1900"), listOf("TargetRecordingTime", "TargetRecordingTimeStartHHMM",
            "TargetRecordingTimeStopHHMM").map { camera.setting(it) })

        // coordinates only for "1", as latitude_longitude
        val gps = camera.setting("SetGPS_Info")
        // With "0" only GPS_En changes, and SetGPS_Info keeps the value read before.
        WifiCamera.setGPS("GPS_En", "0", "114.1", "22.5")
        assertEquals("0" to gps, camera.setting("GPS_En") to camera.setting("SetGPS_Info"))
        assertTrue(WifiCamera.setGPS("GPS_En", "1", "114.2", "22.6").success)
        // The fourth argument comes first in the stored value: "114.2" and "22.6" are stored as
        // "22.6_114.2".
        assertEquals("1" to "22.6_114.2", camera.setting("GPS_En") to camera.setting("SetGPS_Info"))

        // a refused setting comes back as failure
        assertFalse(WifiCamera.wifiSet(camera.setting("ESSID")!!, "short").success)
    }

    @Test
    fun checkFeaturesEnableReadsAppLayoutAndKeepsOldFlagsOnFailure() = runBlocking {
        // On a fresh read these flags come from the server: night mode and remote print are on,
        // and local print is off.
        WifiCamera.checkFeaturesEnable().run {
            assertTrue(nightMode && remoteImagePrint)
            assertFalse(localImagePrint)
        }
        // emptyFeatures() clears the flags first, so a failed read that leaves them as they are
        // gives nightMode false.
        WifiCamera.emptyFeatures()
        camera.refuse("Setup")
        assertFalse(WifiCamera.checkFeaturesEnable().nightMode)
    }

    @Test
    fun mediaFilesByTypeAndEmptyWhenStorageFails() = runBlocking {
        // Media is listed in Storage mode.
        WifiCamera.setMode("Storage")
        val photo = camera.takePhoto()
        val video = camera.recordVideo(3)
        // This reads page 0 of each type, and the new photo and the new video must be among the
        // entries.
        val photos = WifiCamera.getMediaFiles(WifiCamera.MEDIA_TYPE_PHOTO, 0)
        val videos = WifiCamera.getMediaFiles(WifiCamera.MEDIA_TYPE_VIDEO, 0)
        assertTrue(photos.any { it.fid == photo } && photos.all { it.type == 1 })
        assertTrue(videos.any { it.fid == video } && videos.all { it.isPreviewVideo() })
        // A type other than the photo and video constants, here 3, is rejected with
        // IllegalArgumentException.
        assertTrue(runCatching { WifiCamera.getMediaFiles(3, 0) }.exceptionOrNull() is IllegalArgumentException)

        val count = camera.photoCount()
        // Only the entry with the new fid is passed, so the count drops by exactly one.
        WifiCamera.deleteMedia(photos.filter { it.fid == photo })
        assertEquals(count - 1, camera.photoCount())

        camera.refuse("Storage")
        // With Storage refused, the listing gives an empty list instead of throwing.
        assertEquals(emptyList<AlbumItem>(), WifiCamera.getMediaFiles(WifiCamera.MEDIA_TYPE_VIDEO, 0))
    }
}
