package com.renvofen.jlcam.adapter

import com.clj.fastble.data.BleDevice

/**
 * One row of the Bluetooth list: a device's name and MAC address, and the scanned BleDevice
 * (null when the device came from classic discovery).
 */
data class BluetoothBean(val name: String?, val address: String, val bleDevice: BleDevice?)
