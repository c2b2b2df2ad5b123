/*
 * These tests drive the Device tab's first card inside MainActivity through Robolectric's
 * Bluetooth, location, toast and started-activity shadows. setUp turns Bluetooth, location and the
 * GPS provider on, and puts TestCamera in its off-Wi-Fi state. advertise adds a scan result that
 * every later scan returns, and cameraAnswers installs a GATT interceptor that records each
 * connection, offers the wake-up service and reports the device connected. tapCard1 starts the
 * activity and clicks the card, which fills the list dialog; pickFirst clicks the first row. The
 * main looper is then moved ahead by set durations to reach the timed steps: the pause before
 * Wi-Fi settings, connect retries and scan retries.
 */
package com.renvofen.jlcam.ui.home

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.MainActivity
import com.renvofen.jlcam.R
import com.renvofen.jlcam.TestCamera
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Device tab, card 1: Bluetooth LE wake-up of the camera, played by Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothWakeTest {
    /**
     * These are getters, so each use reads the default adapter and its scanner shadow as they are
     * at that moment.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // Every test starts from TestCamera's off-Wi-Fi state.
        TestCamera.offCameraWifi()
        shadowOf(adapter).setEnabled(true)
        val location = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Location and the GPS provider stay on in every test, so only the adapter state changes
        // between them.
        shadowOf(location).setLocationEnabled(true)
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A device advertising nearby (found by every scan started from now on). */
    private fun advertise(name: String?, mac: String): BluetoothDevice {
        // The name may be null (see scanListsBleAndTrailNamesOnly), which sets a device with no
        // name.
        val device = ShadowBluetoothDevice.newInstance(mac)
        shadowOf(device).setName(name)
        // RSSI -50, timestamp 0 and no scan record, so whether a device is listed depends only on
        // its name and address.
        scanner.addScanResult(ScanResult(device, null, -50, 0L))
        return device
    }

    /** The camera's GATT side: its wake-up service and writable characteristic, then connected. */
    private fun cameraAnswers(camera: BluetoothDevice, gatts: MutableList<BluetoothGatt>) =
        shadowOf(camera).setGattConnectionInterceptor { gatt ->
            gatts += gatt
            // The service and characteristic UUIDs are DeviceFragment's own constants, so the
            // fragment's lookup by UUID finds them on this GATT.
            val service = BluetoothGattService(UUID.fromString(DeviceFragment.BLUETOOTH_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(DeviceFragment.BLUETOOTH_WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            shadowOf(gatt).addDiscoverableService(service)
            // The service is added before the connection is reported, so service discovery after
            // connecting returns it.
            shadowOf(gatt).notifyConnection(camera.address)
        }

    private fun tapCard1(): FragmentActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the launch work posted to the main thread before the card is clicked; the
        // second idle lets the click's scan and dialog appear.
        looper.idle()
        activity.findViewById<View>(R.id.viewItemCard1).performClick()
        looper.idle()
        return activity
    }

    /**
     * single() throws unless exactly one BluetoothListDialog is attached.
     */
    private fun listDialog(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<BluetoothListDialog>().single()

    /**
     * Names are compared as a set, so order and repeated results don't affect the asserts.
     */
    private fun listed(activity: FragmentActivity) = listDialog(activity).adapter.list.map { it.name }.toSet()

    private fun pickFirst(activity: FragmentActivity) {
        val recycler = listDialog(activity).requireDialog().findViewById<RecyclerView>(R.id.recycler_bluetooth)
        // 100 ms lets the RecyclerView lay out its rows, because findViewHolderForAdapterPosition
        // returns null for an unlaid row and the !! would throw.
        looper.idleFor(Duration.ofMillis(100))
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    private fun startedActions(activity: Activity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()

    @Test
    fun picksCameraWritesWakeUpAndOpensWifiSettings() {
        val camera = advertise("Trail_Cam", "00:11:22:33:44:55")
        // The phone-named device is scanned but filtered out of the list.
        advertise("Pixel 7", "00:11:22:33:44:66")
        val gatts = mutableListOf<BluetoothGatt>()
        cameraAnswers(camera, gatts)
        val activity = tapCard1()
        assertEquals(setOf("Trail_Cam"), listed(activity))

        pickFirst(activity)
        // Two seconds covers connecting, writing and the pause after which Wi-Fi settings open.
        looper.idleFor(Duration.ofSeconds(2))
        val gatt = shadowOf(gatts.single())
        // The wake-up command is the text "BT_Key_On" written to the characteristic, and the GATT
        // is closed afterwards.
        assertEquals("BT_Key_On", String(gatt.latestWrittenBytes))
        assertTrue(gatt.isClosed)
        assertTrue(Settings.ACTION_WIFI_SETTINGS in startedActions(activity))
    }

    @Test
    fun leavingTheTabDuringThePauseOpensNothing() {
        val camera = advertise("Trail_Cam", "00:11:22:33:44:55")
        val gatts = mutableListOf<BluetoothGatt>()
        cameraAnswers(camera, gatts)
        val activity = tapCard1()
        pickFirst(activity)
        // 200 ms is long enough for the write but ends inside the pause before Wi-Fi settings.
        looper.idleFor(Duration.ofMillis(200))
        assertEquals("BT_Key_On", String(shadowOf(gatts.single()).latestWrittenBytes))
        // the page goes within the second before the Wi-Fi settings would open
        val fm = activity.supportFragmentManager
        // commitNow removes the fragment at once, before the pending Wi-Fi step comes due.
        fm.beginTransaction().remove(fm.fragments.filterIsInstance<DeviceFragment>().single()).commitNow()
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(Settings.ACTION_WIFI_SETTINGS !in startedActions(activity))
        assertTrue(ShadowLog.getLogsForTag("CachException").isEmpty()) // the app's crash record
    }

    @Test
    fun failedConnectIsRetriedThenReported() {
        // The lowercase name is still listed, so matching the name ignores case.
        val camera = advertise("trail_cam", "00:11:22:33:44:55")
        shadowOf(camera).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
        val activity = tapCard1()
        pickFirst(activity)
        // Ten seconds covers all the attempts and the delays between them.
        looper.idleFor(Duration.ofSeconds(10))
        // the first try and the 4 retries AppContext sets up, then the message
        assertEquals(5, shadowOf(camera).bluetoothGatts.size)
        // After the last failure the user sees the connect_bluetooth_failed text as a toast.
        assertEquals(activity.getString(R.string.connect_bluetooth_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false)
        val activity = tapCard1()
        // With Bluetooth off the card asks the system to enable it and never opens the device
        // list.
        assertTrue(BluetoothAdapter.ACTION_REQUEST_ENABLE in startedActions(activity))
        assertTrue(activity.supportFragmentManager.fragments.none { it is BluetoothListDialog })
    }

    @Test
    fun scanListsBleAndTrailNamesOnly() {
        advertise("JL-ble-01", "00:00:00:00:00:01")
        advertise("TRAIL_7", "00:00:00:00:00:02")
        advertise("Headphones", "00:00:00:00:00:03")
        // A device with a null name is dropped and does not break the filtering.
        advertise(null, "00:00:00:00:00:04")
        assertEquals(setOf("JL-ble-01", "TRAIL_7"), listed(tapCard1()))
    }

    @Test
    fun emptyScanIsRetriedUntilSomethingAnswers() {
        // nothing nearby: the scan is tried again, so a camera switched on later still shows up
        val activity = tapCard1()
        // Nothing is advertising when the first scan runs, so the list starts empty.
        assertEquals(emptySet<String>(), listed(activity))
        advertise("trail_cam", "00:11:22:33:44:55")
        // Thirteen seconds passes the end of the 10 s scan and reaches a later scan that finds the
        // device.
        looper.idleFor(Duration.ofSeconds(13))
        assertEquals(setOf("trail_cam"), listed(activity))
    }

    @Test
    fun anyDeviceAnsweringStopsTheRetries() {
        advertise("Headphones", "00:00:00:00:00:03")
        val activity = tapCard1()
        looper.idleFor(Duration.ofSeconds(13))
        // the 10 s scan has ended and, as something answered, none follows
        assertTrue(scanner.activeScans.isEmpty())
        // Headphones answered, which ends the retries, yet it is filtered out, so any scan result
        // stops the retries and not only a listed one.
        assertEquals(emptySet<String>(), listed(activity))
    }
}
