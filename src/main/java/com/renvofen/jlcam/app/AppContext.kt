/*
 * Application subclass that runs once per process start: it stores the application context for the
 * static get(), then runs Preferences.init, CachException().attach and NetworkUtils.bindToWifi,
 * and initialises and configures the FastBle manager singleton.
 */
package com.renvofen.jlcam.app

import android.app.Application
import android.content.Context

import com.clj.fastble.BleManager
import com.renvofen.jlcam.CachException
import com.renvofen.jlcam.NetworkUtils
import com.renvofen.jlcam.Preferences

class AppContext : Application() {
  override fun onCreate() {
    super.onCreate()
    // Assigned here so get() works; calling get() before onCreate throws, because instance is
    // lateinit.
    instance = applicationContext
    Preferences.init(this)
    CachException().attach(this)
    NetworkUtils.bindToWifi(this)

    BleManager.getInstance()
      .init(this)
    // The configuration is applied to the singleton that init just set up: it reconnects up to 4
    // times, 2000 ms apart, splits writes into 20-byte packets, allows 10000 ms to connect and
    // 5000 ms per operation.
    BleManager.getInstance()
      .enableLog(true)
      .setReConnectCount(4, 2000)
      .setSplitWriteNum(20)
      .setConnectOverTime(10000)
      .setOperateTimeout(5000)
  }

  companion object {
    private lateinit var instance: Context
    @JvmStatic
    fun get(): Context = instance
  }
}
