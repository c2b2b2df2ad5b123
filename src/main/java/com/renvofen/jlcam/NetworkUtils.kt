package com.renvofen.jlcam

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

object NetworkUtils {
    /**
     * Binds the process to the Wi-Fi network whenever one is up, even one without internet (the
     * camera's access point), so the camera's requests go over it; unbinds when it is lost.
     */
    @JvmStatic
    fun bindToWifi(context: Context) {
        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        manager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = bind(manager, network)

            override fun onLost(network: Network) = bind(manager, null)
        })
    }

    @Suppress("DEPRECATION")
    private fun bind(manager: ConnectivityManager, network: Network?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) manager.bindProcessToNetwork(network)
        else ConnectivityManager.setProcessDefaultNetwork(network)
    }
}
