/*
 * These tests host DeviceFragment alone in a plain FragmentActivity and check card 2 against
 * TestCamera, whose Wi-Fi state and reachability each test sets before opening the tab. Results
 * are polled with TestCamera.waitUntil until the connection status, the toast or the started
 * ControlActivity appears. tearDown reads TestCamera.camera and returns to the off-Wi-Fi state, so
 * every test begins from the same point.
 */
package com.renvofen.jlcam.ui.home

import android.app.Activity
import android.provider.Settings
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.TestCamera
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.ui.camera.ControlActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeviceFragmentTest {
    private lateinit var activity: FragmentActivity
    private lateinit var fragment: DeviceFragment

    private fun openDeviceTab() {
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        fragment = DeviceFragment()
        // commitNow attaches the fragment at once, so requireView works right after.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    private fun statusText() = fragment.requireView().findViewById<View>(R.id.viewTextConnectionStatus)

    private fun tapCard2() = fragment.requireView().findViewById<View>(R.id.viewItemCard2).performClick()

    /**
     * Peeking leaves the intent queued, so waitUntil can call this again and again. A missing
     * intent gives false instead of throwing.
     */
    private fun startedControl() =
        shadowOf(activity).peekNextStartedActivity()?.component?.className == ControlActivity::class.java.name

    @After
    fun tearDown() {
        TestCamera.camera // back up for the next test
        TestCamera.offCameraWifi()
    }

    @Test
    fun onCameraWifiTappingCard2ConnectsAndOpensControl() {
        val camera = TestCamera.camera
        TestCamera.onCameraWifi()
        openDeviceTab()
        // The status line hides once the fragment's check finds the camera.
        TestCamera.waitUntil { statusText().visibility == View.GONE }

        tapCard2()
        TestCamera.waitUntil { startedControl() }
        // connection ran against the stand-in: VideoCapture, then Setup for the features
        assertEquals("Setup", camera.mode())
        // After connecting, both feature flags are set and the camera's translation table is
        // loaded.
        assertTrue(WifiCamera.featuresEnable.nightMode && WifiCamera.featuresEnable.remoteImagePrint)
        assertTrue(WifiCamera.translate != null)
    }

    @Test
    fun offCameraWifiOpensWifiSettingsAndConnectsOnReturn() {
        TestCamera.offCameraWifi()
        openDeviceTab()
        assertEquals(View.VISIBLE, statusText().visibility)

        tapCard2()
        val settings = shadowOf(activity).nextStartedActivity
        // Off the camera's Wi-Fi, card 2 opens the system Wi-Fi settings instead of connecting.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.action)

        TestCamera.onCameraWifi()
        // The result code is RESULT_CANCELED and the connection still goes ahead, so it is the
        // return from settings on camera Wi-Fi that leads to ControlActivity.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        TestCamera.waitUntil { startedControl() }
    }

    @Test
    fun unreachableCameraShowsConnectFailed() {
        TestCamera.onCameraWifi()
        // The phone is on camera Wi-Fi but the camera is stopped.
        TestCamera.stop()
        openDeviceTab()
        // the access point matches, but the camera doesn't answer the check
        TestCamera.waitUntil { statusText().visibility == View.VISIBLE }

        tapCard2()
        TestCamera.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.connect_failed) }
        // A failed connection starts no activity.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }
}
