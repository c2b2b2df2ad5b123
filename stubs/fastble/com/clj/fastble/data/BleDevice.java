// Stand-in for FastBle's com.clj.fastble.data.BleDevice (FastBle is not served): a scanned or
// addressed Bluetooth LE device, with only the members the app calls.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device != null ? device.getName() : null;
    }

    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    @Override
    public String toString() {
        return getName() + " " + getMac();
    }
}
