package com.renvofen.jlcam

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import standin.CameraServer

/** Shared test support: the camera stand-in (one per JVM), the phone's Wi-Fi on/off its network, waitUntil. */
object TestCamera {
    val ip: String = System.getProperty("camera.ip")!!
    private var server: CameraServer? = null

    /** The running stand-in on camera.ip (started on first use, and again after stop() or a takeover). */
    val camera: CameraServer
        @Synchronized get() = server?.takeIf { it.isRunning } ?: CameraServer.start(ip).also { server = it }

    /** Stops the stand-in, so the camera doesn't answer (the next `camera` starts a fresh one). */
    @Synchronized
    fun stop() {
        server?.stop()
        server = null
    }

    /** Connected Wi-Fi whose DHCP gateway is the camera, so WifiHelper.getWifiAddress gives camera.ip. */
    fun onCameraWifi() = setWifi(true)

    /** Wi-Fi not connected, no gateway. */
    fun offCameraWifi() = setWifi(false)

    private fun setWifi(on: Boolean) {
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply {
            gateway = if (on) ipv4(ip) else 0
            ipAddress = if (on) ipv4(ip) + (100 shl 24) else 0
        })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID(if (on) "TRAIL-CAM-01" else "<unknown ssid>")
            shadowOf(this).setNetworkId(if (on) 1 else -1)
            shadowOf(this).setSupplicantState(if (on) SupplicantState.COMPLETED else SupplicantState.DISCONNECTED)
        })
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val info = ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true,
            if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        )
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        shadowOf(cm).setActiveNetworkInfo(if (on) info else null)
        cm.activeNetwork?.let {
            shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        }
        // Android tells the registered network callbacks of the change; Robolectric fires none itself.
        val network = cm.activeNetwork ?: ShadowNetwork.newInstance(0)
        shadowOf(cm).networkCallbacks.toList().forEach { if (on) it.onAvailable(network) else it.onLost(network) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The address as DhcpInfo keeps it (first byte lowest). */
    private fun ipv4(address: String): Int =
        InetAddress.getByName(address).address.foldIndexed(0) { i, acc, b -> acc or ((b.toInt() and 0xff) shl (8 * i)) }

    /** Grants the permissions MainActivity asks for, so it opens without the permission screen. */
    fun grantAppPermissions() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN
    )

    /** Idles the main looper and sleeps between checks until condition holds; fails after timeoutMs. */
    fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
