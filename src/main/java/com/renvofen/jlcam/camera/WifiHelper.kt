package com.renvofen.jlcam.camera

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.text.format.Formatter

class WifiHelper(context: Context) {
  private val context = context.applicationContext

  /**
   * The Wi-Fi network's gateway, i.e. the access point the phone is on; "" when Wi-Fi is not
   * connected and checkConnected.
   */
  @Suppress("DEPRECATION")
  fun getWifiAddress(checkConnected: Boolean): String {
    if (checkConnected) {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected != true) return ""
    }
    val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val gateway = wifi.dhcpInfo?.gateway ?: 0
    return if (gateway == 0) "" else Formatter.formatIpAddress(gateway)
  }
}
