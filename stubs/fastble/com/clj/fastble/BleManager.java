// Stand-in for FastBle's com.clj.fastble.BleManager (FastBle is not served): only the members the
// app calls, doing the work through Android's Bluetooth LE API (the adapter's BluetoothLeScanner,
// BluetoothDevice.connectGatt, BluetoothGatt service discovery and characteristic writes).
// As in FastBle, every callback arrives on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    private static final String TAG = "FastBle";
    /** FastBle's default scan rule: a scan stops by itself after 10 s. */
    private static final long SCAN_TIME_OUT = 10000;
    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private boolean logEnabled;
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;
    /** Connecting and connected devices, by MAC. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Binds to the app's Bluetooth adapter; a scan on an earlier adapter is forgotten. */
    public void init(Application app) {
        // This stub rebinds the context and adapter, and forgets any running scan, on every call,
        // even a repeated one or one with a null app. FastBle's init does its setup only on the
        // first call with a non-null app and ignores later calls.
        context = app;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scanCallback = null;
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** A failed connect is tried again count times (at most 10), interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.min(count, 10);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    /** Writes longer than num bytes go out in packets of num bytes. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time <= 0 ? 100 : time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        for (Connection c : connections.values()) {
            if (c.connected) list.add(c.bleDevice);
        }
        return list;
    }

    private boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private void log(String msg) {
        if (logEnabled) Log.d(TAG, msg);
    }

    // ---- scan ----

    /** Refused (onScanStarted(false)) while Bluetooth is off or another scan runs. */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null || scanCallback != null) {
            log("scan refused: Bluetooth off or a scan already running");
            callback.onScanStarted(false);
            return;
        }
        bleScanCallback = callback;
        scanResults.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> onScanned(this, result.getDevice()));
            }
        };
        scanner.startScan(null, new ScanSettings.Builder().build(), scanCallback);
        handler.postDelayed(scanTimeout, SCAN_TIME_OUT);
        callback.onScanStarted(true);
    }

    private void onScanned(ScanCallback from, BluetoothDevice device) {
        if (from != scanCallback) return;
        for (BleDevice d : scanResults) {
            if (d.getMac().equals(device.getAddress())) return;
        }
        BleDevice bleDevice = new BleDevice(device);
        scanResults.add(bleDevice);
        bleScanCallback.onScanning(bleDevice);
    }

    /** Stops a running scan; its callback then gets onScanFinished with what it found. */
    public void cancelScan() {
        if (scanCallback == null) return;
        handler.removeCallbacks(scanTimeout);
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
        final BleScanCallback callback = bleScanCallback;
        final List<BleDevice> found = new ArrayList<>(scanResults);
        handler.post(() -> callback.onScanFinished(found));
    }

    // ---- connect / write / disconnect ----

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(bluetoothAdapter.getRemoteDevice(mac)), callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
            return null;
        }
        Connection c = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), c);
        return c.connect();
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection c = connections.get(bleDevice.getMac());
        if (c == null || !c.connected) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        BluetoothGattService service = c.gatt.getService(UUID.fromString(uuidService));
        BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(UUID.fromString(uuidWrite));
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (ch == null || (ch.getProperties() & writable) == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!"));
        } else if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "the data to be written is empty"));
        } else {
            c.write(ch, data, callback);
        }
    }

    /** An asked-for disconnect: the device's callback gets onDisConnected(true, ...). */
    public void disconnect(BleDevice bleDevice) {
        Connection c = connections.get(bleDevice.getMac());
        if (c != null && c.connected) {
            c.activeDisconnect = true;
            c.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(connections.values())) {
            disconnect(c.bleDevice);
        }
    }

    /** Closes every connecting or connected device silently (no further callbacks). */
    public void destroy() {
        for (Connection c : connections.values()) {
            c.close();
        }
        connections.clear();
    }

    /** One device's link: connect (with retries and time-out), discover, write, disconnect. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        /** The current attempt's GATT; null once closed, so later events of it are ignored. */
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        int retries;
        final Runnable retry = this::connect;
        final Runnable overTime = () -> fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"), false);

        BluetoothGattCharacteristic writeCharacteristic;
        BleWriteCallback writeCallback;
        byte[][] packets;
        int packet;
        final Runnable writeTimeout = () -> writeFailed(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGatt connect() {
            callback.onStartConnect();
            gatt = bleDevice.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                fail(new BleException(BleException.ERROR_CODE_OTHER, "GATT connect exception occurred!"), false);
                return null;
            }
            handler.postDelayed(overTime, connectOverTime);
            return gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                handler.removeCallbacks(overTime);
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!g.discoverServices()) {
                        fail(new BleException(BleException.ERROR_CODE_OTHER, "GATT discover services exception occurred!"), false);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        close();
                        connections.remove(bleDevice.getMac());
                        callback.onDisConnected(activeDisconnect, bleDevice, g, status);
                    } else {
                        fail(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status), true);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    callback.onConnectSuccess(bleDevice, g, status);
                } else {
                    fail(new BleException(BleException.ERROR_CODE_OTHER, "GATT discover services exception occurred!"), false);
                }
            });
        }

        /** Closes this attempt; retries a dropped attempt while retries are left, else reports. */
        void fail(BleException e, boolean canRetry) {
            close();
            log("connect " + bleDevice.getMac() + " failed: " + e);
            if (canRetry && retries < reConnectCount) {
                retries++;
                handler.postDelayed(retry, reConnectInterval);
            } else {
                connections.remove(bleDevice.getMac());
                callback.onConnectFail(bleDevice, e);
            }
        }

        void close() {
            handler.removeCallbacks(overTime);
            handler.removeCallbacks(retry);
            handler.removeCallbacks(writeTimeout);
            connected = false;
            BluetoothGatt g = gatt;
            gatt = null;
            if (g != null) {
                g.disconnect();
                g.close();
            }
        }

        void write(BluetoothGattCharacteristic ch, byte[] data, BleWriteCallback cb) {
            writeCharacteristic = ch;
            writeCallback = cb;
            packets = new byte[(data.length + splitWriteNum - 1) / splitWriteNum][];
            for (int i = 0; i < packets.length; i++) {
                packets[i] = Arrays.copyOfRange(data, i * splitWriteNum, Math.min(data.length, (i + 1) * splitWriteNum));
            }
            packet = 0;
            writeNext();
        }

        void writeNext() {
            writeCharacteristic.setValue(packets[packet]);
            handler.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                writeFailed(new BleException(BleException.ERROR_CODE_OTHER, "gatt writeCharacteristic fail"));
            }
        }

        void writeFailed(BleException e) {
            handler.removeCallbacks(writeTimeout);
            BleWriteCallback cb = writeCallback;
            writeCallback = null;
            if (cb != null) cb.onWriteFailure(e);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            handler.post(() -> {
                if (g != gatt || writeCallback == null) return;
                handler.removeCallbacks(writeTimeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeFailed(new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                    return;
                }
                BleWriteCallback cb = writeCallback;
                packet++;
                if (packet == packets.length) writeCallback = null;
                cb.onWriteSuccess(packet, packets.length, packets[packet - 1]);
                if (writeCallback != null && gatt != null) writeNext();
            });
        }
    }
}
