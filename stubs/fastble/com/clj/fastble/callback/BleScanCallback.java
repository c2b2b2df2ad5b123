// Stand-in for FastBle's com.clj.fastble.callback.BleScanCallback (FastBle is not served).
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** success is false when Bluetooth is off, the scanner is missing or a scan already runs. */
    public abstract void onScanStarted(boolean success);

    /** Once per device (by MAC) found during this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
