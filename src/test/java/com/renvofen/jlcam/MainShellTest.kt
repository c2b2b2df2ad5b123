/*
 * Drives MainActivity under Robolectric through the splash screen, the tabs, the permission flow,
 * changes of camera Wi-Fi and back presses. The Wi-Fi state is switched with TestCamera's
 * onCameraWifi and offCameraWifi. The helpers read the fragment in fragmentHostView, pick
 * bottom-navigation tabs and run the main looper. Each change is followed by checks on the device
 * tab's status view, the toasts and which settings fragment is shown, including while the window
 * has no focus.
 */
package com.renvofen.jlcam

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.ui.StartUpActivity
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsFragment
import com.renvofen.jlcam.ui.home.DeviceFragment
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.SettingsFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    // ViewModelProviders keeps its AndroidViewModelFactory, with the first test's Application, in a static:
    // drop it, so AlbumViewModel watches this test's Application.
    @Before
    fun freshViewModelFactory() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)

    /**
     * Runs every due main-looper task, so that fragment transactions and posted callbacks finish
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun current(main: MainActivity): Fragment? =
        main.supportFragmentManager.findFragmentById(R.id.fragmentHostView)

    /**
     * Setting selectedItemId goes through the same navigation as a tap on the tab.
     */
    private fun select(main: MainActivity, itemId: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = itemId
        idle()
    }

    /**
     * The !! fails the test when no fragment is shown.
     */
    private fun deviceStatus(main: MainActivity) =
        current(main)!!.requireView().findViewById<View>(R.id.viewTextConnectionStatus).visibility

    private fun bottomBar(main: MainActivity) = main.findViewById<View>(R.id.bottomNavView).visibility

    /** The app asked Android (its permission screen opened); Android answers "denied". */
    private fun denyPermissionRequest(main: MainActivity) {
        // nextStartedActivity consumes this start, so a later call sees only the activity started
        // after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)
        val request = shadowOf(main).lastRequestedPermission
        // One DENIED for each permission requested.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    @Test
    fun splashTabsPermissionWifiEventsAndBack() {
        TestCamera.camera
        TestCamera.offCameraWifi()
        val splash = Robolectric.buildActivity(StartUpActivity::class.java).setup().get()
        // The splash must start MainActivity between 1900 and 2000 ms, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)

        // Built from the splash's own intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(current(main) is DeviceFragment)
        assertEquals(View.VISIBLE, deviceStatus(main))

        // "don't ask again": the app's page in the system settings
        denyPermissionRequest(main)
        // The permission screen was already consumed, so this is the next start: the details page
        // for the app's own package.
        val settingsPage = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsPage.action)
        assertEquals(Uri.fromParts("package", main.packageName, null), settingsPage.data)

        TestCamera.onCameraWifi()
        // On the camera's Wi-Fi the status view is hidden. Leaving it shows the lost_device toast
        // and the view again.
        assertEquals(View.GONE, deviceStatus(main))
        TestCamera.offCameraWifi()
        assertEquals(main.getString(R.string.lost_device), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, deviceStatus(main))
        TestCamera.onCameraWifi()
        assertEquals(View.GONE, deviceStatus(main))

        // The Settings tab shows CameraSettingsFragment on the camera's Wi-Fi and SettingsFragment
        // off it, swapping both ways while the tab is open.
        select(main, R.id.settingsFragment)
        assertTrue(current(main) is CameraSettingsFragment)
        TestCamera.offCameraWifi()
        assertTrue(current(main) is SettingsFragment)
        TestCamera.onCameraWifi()
        assertTrue(current(main) is CameraSettingsFragment)

        select(main, R.id.photosFragment)
        assertTrue(current(main) is PhotosFragment)
        // The check button hides the bottom bar. The first back leaves check mode and shows the
        // bar without finishing; the second back finishes.
        current(main)!!.requireView().findViewById<View>(R.id.checkButton).performClick()
        assertEquals(View.GONE, bottomBar(main))
        main.onBackPressed()
        assertEquals(View.VISIBLE, bottomBar(main))
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutWindowFocusTheSettingsSwapWaitsAndFollowsTheLastEvent() {
        TestCamera.camera
        TestCamera.offCameraWifi()
        // Started directly, without the splash screen.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        select(main, R.id.settingsFragment)
        val shown = current(main)
        assertTrue(shown is SettingsFragment)

        // joined then left while unfocused: the pending swap is dropped
        controller.windowFocusChanged(false)
        TestCamera.onCameraWifi()
        assertSame(shown, current(main))
        TestCamera.offCameraWifi()
        controller.windowFocusChanged(true)
        idle()
        // assertSame: the very same fragment instance, not just one of the same type.
        assertSame(shown, current(main))

        // joined while unfocused: the swap happens once focus comes back
        controller.windowFocusChanged(false)
        TestCamera.onCameraWifi()
        assertSame(shown, current(main))
        controller.windowFocusChanged(true)
        idle()
        // The swap waits until focus returns and the looper is idled.
        assertTrue(current(main) is CameraSettingsFragment)

        // on the Photos tab an event only tells of the loss
        select(main, R.id.photosFragment)
        val photos = current(main)
        // Reset so that an earlier toast can't satisfy the assertion.
        ShadowToast.reset()
        TestCamera.offCameraWifi()
        assertEquals(main.getString(R.string.lost_device), ShadowToast.getTextOfLatestToast())
        assertSame(photos, current(main))
    }

    @Test
    fun askingAgainOrGrantedPermissionsLeaveTheSettingsPageClosed() {
        val rationale = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the rationale to show, a denial opens no settings page. denyPermissionRequest
        // already consumed the permission screen, so null means nothing else was started.
        shadowOf(rationale.packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        denyPermissionRequest(rationale)
        assertNull(shadowOf(rationale).nextStartedActivity)

        TestCamera.grantAppPermissions()
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the permissions granted beforehand, the new activity requests none.
        assertNull(shadowOf(granted).lastRequestedPermission)
    }
}
