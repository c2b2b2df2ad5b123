/*
 * Gets the phone onto a camera's own Wi-Fi, either directly or after waking the camera over
 * Bluetooth LE, and then opens ControlActivity. Card 2 sends the user to Wi-Fi settings, or calls
 * connectCamera at once if already on the camera AP. Card 1 checks the adapter, Bluetooth state
 * and location services, then shows a device list. A picked device gets "BT_Key_On" written over
 * BLE, then BLE is torn down and Wi-Fi settings open. onActivityResult resumes each path by
 * request code, and ConnectionViewModel is shared for AP detection, reachability checks, the
 * camera connection and coroutine launches.
 */
package com.renvofen.jlcam.ui.home

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.google.android.material.snackbar.Snackbar
import com.renvofen.jlcam.R
import m.mifan.ui.widget.frgament.BaseFragment
import com.renvofen.jlcam.ui.camera.ConnectionViewModel
import com.renvofen.jlcam.ui.camera.ControlActivity
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import com.renvofen.jlcam.ui.widget.SelectDialog
import kotlinx.coroutines.delay
import kotlin.LazyThreadSafetyMode.NONE

/**
 * 设备选择页面
 */
class DeviceFragment : BaseFragment() {

    /**
     * NONE skips locking around the first access, so the view model must first be read from one
     * thread only; the UI callbacks here are where it is first touched.
     */
    private val viewModel by lazy(NONE) {
        ConnectionViewModel(this)
    }

    /**
     * Replaced with a fresh dialog each time a search starts, so the listeners set below always
     * belong to the dialog currently on screen.
     */
    private var listDialog: BluetoothListDialog? = null


    /**
     * Wires the two cards and sets the status row once, when the view is ready, so the page opens
     * showing the current Wi-Fi state.
     */
    override fun onViewInit() {
        super.onViewInit()

        requireView().findViewById<View>(R.id.viewItemCard2).setOnClickListener {
            //连接到WiFi
            connectionToWifi()
        }
        requireView().findViewById<View>(R.id.viewItemCard1).setOnClickListener {
            searchBluetooth()
        }

        checkWifiState()
    }

    //未连接到监控设备
    fun onWifiLost(needToastMsg: Boolean) {
        // Shows the disconnected icon and reveals the status text; onWifiConnection is its exact
        // opposite, so the two views always change together.
        requireView().findViewById<ImageView>(R.id.viewIconConnectionStatus)
                .setImageResource(R.drawable.ic_device_frg_disconnect)
        val textView = requireView().findViewById<TextView>(R.id.viewTextConnectionStatus)
        textView.visibility = View.VISIBLE
        println("==========onWifiLost")
    }

    //已连接到监控设备
    fun onWifiConnection(needToastMsg: Boolean) {
        requireView().findViewById<ImageView>(R.id.viewIconConnectionStatus)
                .setImageResource(R.drawable.ic_device_frg_connected)
        val textView = requireView().findViewById<TextView>(R.id.viewTextConnectionStatus)
        textView.visibility = View.GONE
    }


    /**
     * Works in two stages: a quick isCameraAP test, then an asynchronous viewModel.check that can
     * overturn the first result.
     */
    private fun checkWifiState() {
        if (!viewModel.isCameraAP(requireContext())) {
            onWifiLost(false)
            return
        }

        // Shown as connected right away; if the check below reports false, the row flips back to
        // lost.
        onWifiConnection(true)

        viewModel.check {
            Log.d("112121->", "是否连上摄像头WiFi" + it)
            if (it) {
                onWifiConnection(true)
            } else {
                onWifiLost(false)
            }
        }


    }

    /**
     * Off the camera AP, the user picks the network in system settings, and the return is handled
     * under REQUEST_TWO_SET_WIFI.
     */
    private fun connectionToWifi() {
        //当前没有连接到摄像头的WiFi
        if (!viewModel.isCameraAP(requireContext())) {
            startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_TWO_SET_WIFI)
            return
        }

        connectCamera()
    }


    private fun jumpToPageById() {
        // When not on the camera AP, a SelectDialog offers the Bluetooth search instead of going
        // to settings.
        if (!viewModel.isCameraAP(requireContext())) {
            val dialog = SelectDialog()
            dialog.setOnClickOpenBlueTooth {
                searchBluetooth()
            }
            dialog.showDialog(fragmentManager)
            return
        }

        connectCamera()
    }

    /**
     * Assigned only in searchBluetooth after the null check; reading it before any search throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mBluetoothAdapter: BluetoothAdapter

    //搜索蓝牙
    private fun searchBluetooth() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which ends the search with
        // a red snackbar.
        val defaultAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (defaultAdapter == null) {
            // show error
            Snackbar.make(requireView().findViewById(R.id.viewItemCard2), R.string.not_support_Bluetooth, Snackbar.LENGTH_LONG)
                    .apply {
                        view.setBackgroundColor(Color.RED)
                        setActionTextColor(Color.WHITE)
                    }
                    .show()

            return
        }
        mBluetoothAdapter = defaultAdapter
        // A disabled adapter triggers the system enable prompt; the search continues in
        // onActivityResult only if the user accepts with RESULT_OK.
        if (!mBluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        } else {
            // The same location gate appears after enabling Bluetooth. The user must come back and
            // tap the card again, because no result code is requested here.
            if (!isLocationEnable()) {
                Toast.makeText(requireContext(), R.string.text_open_location_service, Toast.LENGTH_SHORT).show()
                val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                requireActivity().startActivity(locationIntent)
                return
            }

            // The dialog is shown before its listeners are set; both are set in the same call,
            // before any scan result can reach them.
            listDialog = BluetoothListDialog()
            listDialog?.showDialog(fragmentManager)
            // A scanned BleDevice is preferred; with none, the bare address string is used, for
            // example one typed or chosen from a stored list.
            listDialog?.setOnOpenWifiListener { name, address, bleDevice ->
                if (bleDevice != null) {
                    //选择Device连接
                    connectBluetoothByDevice(bleDevice)
                } else {
                    //选取地址连接
                    connectBluetooth(address)
                }
            }
            // Closing the dialog stops the BleManager scan so it does not keep running in the
            // background.
            listDialog?.setOnCancelListener {
                Log.d("112121->", "关闭蓝牙搜索")
                BleManager.getInstance().cancelScan()
            }
        }
    }


    /**
     * The three request codes differ, so each result runs at most one branch; for example 1234
     * with RESULT_CANCELED matches nothing and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //打开蓝牙后继续搜索
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // As in the other search path: no scan results while location services are off.
            if (!isLocationEnable()) {
                Toast.makeText(requireContext(), R.string.text_open_location_service, Toast.LENGTH_SHORT).show()
                requireActivity().startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                return
            }
            listDialog = BluetoothListDialog()
            listDialog?.setOnOpenWifiListener { name, address, bleDevice ->
                if (bleDevice != null) {
                    //选择设备连接
                    connectBluetoothByDevice(bleDevice)
                } else {
                    //选取地址连接
                    connectBluetooth(address)
                }
            }
            listDialog?.setOnCancelListener {
                Log.d("112121->", "关闭蓝牙搜索")
            }
            listDialog?.showDialog(fragmentManager)
        }

        //从WiFi设置页面回来  判断是否已经连接上摄像头WiFi
        if (requestCode == REQUEST_SET_WIFI) {
            if (viewModel.isCameraAP(requireContext())) {
                connectCamera()
            }
        }

        //直接从第二张图片  进入WiFi设置页面
        if (requestCode == REQUEST_TWO_SET_WIFI) {
            Log.d("123-->", "直接第二步连接WiFi")
            // If the user came back without joining the camera network, the flow simply stops and
            // the card can be tapped again.
            if (!viewModel.isCameraAP(requireContext())) {
                return
            }

            // Connects only when the check passes; a false result leaves the page unchanged with
            // no message.
            viewModel.check {
                if (it) {
                    connectCamera()
                }
            }
        }
    }

    /**
     * The three request codes must stay distinct, since onActivityResult tells the flows apart
     * only by these values.
     */
    companion object {
        const val REQUEST_ENABLE_BT = 1234

        const val REQUEST_SET_WIFI = 4343

        const val REQUEST_TWO_SET_WIFI = 4321

        /**
         * Service and characteristic UUIDs used by both Bluetooth paths for the single write; the
         * camera must expose exactly these for the write to succeed.
         */
        const val BLUETOOTH_SERVICE_UUID = "0000ff12-0000-1000-8000-00805f9b34fb"

        const val BLUETOOTH_WRITE_UUID = "0000ff01-0000-1000-8000-00805f9b34fb"
    }

    /**
     * The dialog can't be dismissed by back or by tapping outside; its cancel button only hides
     * it, so the connection result still arrives and may still open ControlActivity or show a
     * toast.
     */
    private fun connectCamera() {
        val progressDialog = ProgressDialog(requireContext()).apply {
            setCancelable(false)
            setMessage(getString(R.string.connecting))
            setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)) { di, _ ->
                di.dismiss()
            }
            show()
        }

        // Either outcome dismisses the dialog first; true opens ControlActivity and false shows
        // connect_failed.
        viewModel.connection("VideoCapture") {
            if (it) {
                progressDialog.dismiss()
                startActivity(Intent(requireContext(), ControlActivity::class.java))
            } else {
                progressDialog.dismiss()
                Toast.makeText(requireContext(), R.string.connect_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    var reConnectCount = 0

    /**
     * Connects by MAC address and runs the same sequence as connectBluetoothByDevice: connect,
     * write once, release BLE, then hand off to Wi-Fi settings.
     */
    private fun connectBluetooth(address: String) {
        Log.d("123->", "开始蓝牙连接" + address)

        val progressDialog = ProgressDialog(requireContext()).apply {
            setCancelable(false)
            setMessage(getString(R.string.send_bluetooth_instruction))
            // Cancelling also disconnects every device and destroys the BleManager instance, so a
            // connect still in flight is dropped.
            setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)) { di, _ ->
                di.dismiss()
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }
            show()
        }

        BleManager.getInstance().connect(address, object : BleGattCallback() {
            override fun onStartConnect() {}

            // On failure all BLE state is released, so the next attempt starts from a fresh
            // BleManager.
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Toast.makeText(requireContext(), R.string.connect_bluetooth_failed, Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
                Log.d("123->", "蓝牙连接失败原因" + exception.toString())
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.d("123->", "蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)
                // The text is sent as its default-charset (UTF-8) bytes to the write
                // characteristic; success is the cue for the camera to bring up its Wi-Fi.
                BleManager.getInstance().write(bleDevice,
                        BLUETOOTH_SERVICE_UUID,
                        BLUETOOTH_WRITE_UUID,
                        "BT_Key_On".toByteArray(),
                        object : BleWriteCallback() {
                            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                                progressDialog.dismiss()
                                // Only this device is disconnected before destroy; that disconnect
                                // counts as active, so onDisConnected shows no interrupt toast for
                                // it.
                                BleManager.getInstance().disconnect(bleDevice)
                                BleManager.getInstance().destroy()
                                Log.d("123->", "蓝牙发送数据成功")

                                // Both the toast and the settings launch run on the main
                                // dispatcher, in this page's scope, cancelled if the page is
                                // destroyed first. The 1000 ms delay gives the toast time to appear
                                // before the settings screen covers it. The result comes back as
                                // REQUEST_SET_WIFI.
                                viewModel.launch {
                                    Toast.makeText(requireContext(), R.string.to_connect_wifi, Toast.LENGTH_SHORT).show()
                                    delay(1000)
                                    startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_SET_WIFI)
                                }
                            }

                            // A failed write tears down BLE the same way as a failed connect and
                            // shows send_failed.
                            override fun onWriteFailure(exception: BleException) {
                                progressDialog.dismiss()
                                BleManager.getInstance().disconnectAllDevice()
                                BleManager.getInstance().destroy()
                                Toast.makeText(requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                )
            }

            // isActiveDisConnected is false when the link dropped without the app asking, such as
            // the camera powering off; only then is the user warned.
            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                if (!isActiveDisConnected) {
                    Toast.makeText(requireContext(), R.string.connect_interrupt, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Takes the scanned BleDevice itself rather than an address; apart from that argument, every
     * callback matches connectBluetooth.
     */
    private fun connectBluetoothByDevice(bleDevice: BleDevice) {
        Log.d("123->", "开始蓝牙连接" + bleDevice)

        val progressDialog = ProgressDialog(requireContext()).apply {
            setCancelable(false)
            setMessage(getString(R.string.send_bluetooth_instruction))
            setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel)) { di, _ ->
                di.dismiss()
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }
            show()
        }

        BleManager.getInstance().connect(bleDevice, object : BleGattCallback() {
            override fun onStartConnect() {}

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Toast.makeText(requireContext(), R.string.connect_bluetooth_failed, Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
                Log.d("123->", "蓝牙连接失败原因" + exception.toString())
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.d("123->", "蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)
                BleManager.getInstance().write(bleDevice,
                        BLUETOOTH_SERVICE_UUID,
                        BLUETOOTH_WRITE_UUID,
                        "BT_Key_On".toByteArray(),
                        object : BleWriteCallback() {
                            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                                progressDialog.dismiss()
                                BleManager.getInstance().disconnect(bleDevice)
                                BleManager.getInstance().destroy()
                                Log.d("123->", "蓝牙发送数据成功")

                                // The same delayed hand-off to Wi-Fi settings as in
                                // connectBluetooth, ending in REQUEST_SET_WIFI.
                                viewModel.launch {
                                    Toast.makeText(requireContext(), R.string.to_connect_wifi, Toast.LENGTH_SHORT).show()
                                    delay(1000)
                                    startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_SET_WIFI)
                                }

                            }

                            // The same teardown and send_failed toast as the address-based path.
                            override fun onWriteFailure(exception: BleException) {
                                progressDialog.dismiss()
                                BleManager.getInstance().disconnectAllDevice()
                                BleManager.getInstance().destroy()
                                Toast.makeText(requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                )
            }

            override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                if (!isActiveDisConnected) {
                    Toast.makeText(requireContext(), R.string.connect_interrupt, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    /**
     * True if either GPS or network location is on; for example GPS off with network on still
     * passes. With no attached context, the cast of null throws.
     */
    private fun isLocationEnable(): Boolean {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return isGpsProvider || isNetworkProvider
    }

    /**
     * The layout must contain every view id looked up above, or findViewById returns null and the
     * calls on it fail.
     */
    override fun layout(): Int = R.layout.frg_device
}
