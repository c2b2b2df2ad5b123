/*
 * Receives FastBle scan events for one BluetoothListDialog and adds matching devices to its list.
 * A flag shared with the scan records whether anything came back. If it is still unset three
 * seconds after start, searchBluetooth runs again with a new callback and flag.
 */
package com.renvofen.jlcam.ui.widget

import android.os.Handler
import android.util.Log
import android.view.View

import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.renvofen.jlcam.adapter.BluetoothBean

import java.util.concurrent.atomic.AtomicBoolean

class BluetoothScanCallback(private val dialog: BluetoothListDialog, private val hasScanResult: AtomicBoolean) : BleScanCallback() {
    override fun onScanStarted(success: Boolean) {
        dialog.pbLoading.visibility = View.VISIBLE
        Log.d("123->","BluetoothListDialog onScanStarted success=$success")
        //检测蓝牙搜索结果
        Handler().postDelayed({
            if (!hasScanResult.get()) {
                // 没有搜索到设备，重新搜索
                dialog.searchBluetooth()
            }
        }, 3000)
    }

    override fun onScanning(bleDevice: BleDevice?) {
        Log.d("123->","${bleDevice?.name}\n${bleDevice?.mac}")
        // Set before the name filter, so any nearby advertiser stops the retry even if nothing is
        // listed.
        hasScanResult.set(true)
        if (bleDevice != null && bleDevice.name != null  && (bleDevice.name.contains("ble", ignoreCase = true) || bleDevice.name.contains("trail_", ignoreCase = true))) {
            dialog.pbLoading.visibility = View.GONE
            // Devices already in the adapter by mac are skipped; a null mac is stored as an empty
            // address.
            if (!dialog.adapter.hasBlueDevice(bleDevice.mac)) {
                dialog.adapter.add(BluetoothBean(bleDevice.name, bleDevice.mac ?: "", bleDevice))
            }
        }
    }

    override fun onScanFinished(scanResultList: List<BleDevice>?) {
        Log.d("123->", "scanResultList=$scanResultList")
        hasScanResult.set(true)
    }
}
