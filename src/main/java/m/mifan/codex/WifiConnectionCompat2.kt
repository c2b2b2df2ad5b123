/*
 * Joins a Wi-Fi network by name and reports the outcome through Callback. On Android Q and later,
 * it requests a network matched by exact SSID and WPA2 passphrase, and binds the process to that
 * network once it is available. Earlier versions join a configuration already saved on the device.
 * Both paths then register a receiver: success is reported when the connected SSID matches, and a
 * wrong-password failure when the supplicant reports an authentication error. release drops the
 * callback, the network request and the receiver.
 */
package m.mifan.codex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.PatternMatcher

class WifiConnectionCompat2(private val context: Context) {
    private var callback: Callback? = null

    /**
     * Reset by each connect and set by the first matching CONNECTED broadcast, so success is
     * reported at most once per connect.
     */
    private var isConnected = false
    /**
     * Compared in quoted form, because WifiInfo reports SSIDs wrapped in double quotes.
     */
    private var name = ""
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun connect(name: String, password: String,callback: Callback?){
        this.callback = callback
        this.name = name
        isConnected = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // PATTERN_LITERAL needs an exact match, so the name "Cam" does not match a network
            // called "Cam2".
            val wifiSpecifier = WifiNetworkSpecifier.Builder()
                .setSsidPattern(PatternMatcher(name, PatternMatcher.PATTERN_LITERAL))
                .setWpa2Passphrase(password)
                .build()

            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(wifiSpecifier)
                .build()

            val manager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    // Binding makes this process's new sockets use the requested network rather
                    // than the system default.
                    manager.bindProcessToNetwork(network)
                    println("=======WifiConnectionCompat.connect.onAvailable")
                    // The request stays registered until release: dropping it would let the
                    // system disconnect the network it asked for.
                }

                override fun onUnavailable() {
                    super.onUnavailable()
                    println("=======WifiConnectionCompat.connect.onUnavailable")
                    // Unregistering here and clearing the field keeps release from unregistering
                    // the same callback a second time.
                    manager.unregisterNetworkCallback(this)
                    networkCallback = null
                    // Declined by the user, or not found in time.
                    callback?.onConnectionFailed(false)
                }
            }.also { manager.requestNetwork(request, it) }

        } else {
            // Below Q the password is unused, so only networks already saved on the device can be
            // joined; when none can be, the failure is reported.
            if (!compatConnectToWIFI(context, name)) callback?.onConnectionFailed(false)
        }

        // The receiver is registered on both paths; success is decided by its broadcasts, not by
        // onAvailable.
        observeConnectStatus()
    }


    private fun compatConnectToWIFI(context: Context, wifi_ssid: String): Boolean {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val configuredNetworks = wifiManager.configuredNetworks

        // The saved SSID (quoted) that is the name itself; with none there is nothing to join.
        val network = configuredNetworks.firstOrNull { it.SSID == "\"$wifi_ssid\"" }
        val networkId = network?.networkId ?: return false

        // 优先通过反射调用隐藏的 connect(int, ...) 方法，找不到或调用失败时退回 enableNetwork
        val connectMethod = wifiManager.javaClass.declaredMethods
            .firstOrNull {
                it.name == "connect" && it.parameterTypes.size >= 2 && it.parameterTypes.first().name == "int"
            }
        return if (connectMethod != null) {
            @Suppress("BlockingMethodInNonBlockingContext")
            try {
                // Passes null as the second argument. Any exception from invoke falls back to
                // enableNetwork, whose boolean becomes the result.
                connectMethod.invoke(wifiManager, networkId, null)
                true
            } catch (e: Exception) {
                wifiManager.enableNetwork(networkId, true)
            }
        } else {
            wifiManager.enableNetwork(networkId, true)
        }
    }

    private fun observeConnectStatus(){
        val filter = IntentFilter()
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        context.registerReceiver(wifiConnectStatusReceiver, filter)
    }

    private fun unObserveConnectStatus(){
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second release; the exception is swallowed.
            context.unregisterReceiver(wifiConnectStatusReceiver)
        }catch (e: Exception){
        }
    }

    private val wifiConnectStatusReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    if (isConnected) return

                    val netInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return

                    // Only the named network counts: the sticky broadcast may tell of another one.
                    val ssid = (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo?.ssid
                    // Both conditions must hold: a CONNECTED state while the phone is still on
                    // "Home" gives "\"Home\"" != "\"Cam\"" for name "Cam", so nothing is reported.
                    if( netInfo.detailedState == NetworkInfo.DetailedState.CONNECTED && ssid == "\"$name\"") {
                        isConnected = true
                        callback?.onConnectionSucceeded()
                    }

                }
                else -> {
                    // This branch only receives SUPPLICANT_STATE_CHANGED. A missing extra reads as
                    // -1, so ordinary supplicant changes are not reported.
                    if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING){
                        println("=============WiFi 密码错误！")
                        callback?.onConnectionFailed(true)
                    }
                }
            }
        }
    }


    fun release(){
        callback = null
        // The field is null below Q or after onUnavailable, so unregistering only happens for a
        // request that is still live.
        networkCallback?.let {
            (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        networkCallback = null
        unObserveConnectStatus()
    }

    /**
     * wrongPassword is true only for a supplicant authentication error; it is false for a declined
     * or unavailable request, or for a network that is not saved below Q.
     */
    interface Callback{
        fun onConnectionFailed(wrongPassword: Boolean)

        fun onConnectionSucceeded()
    }

}
