/*
 * Connects the phone to a camera over the camera's Wi-Fi access point, with a Bluetooth route for
 * when the phone is not on that network yet. The connect button runs connectCamera if
 * ConnectionViewModel.isCameraAP is true, and otherwise offers Bluetooth. The Bluetooth route
 * checks the adapter, asks to enable it if needed, checks location services, then shows
 * BluetoothListDialog. It connects to the picked device and writes one payload. It then opens
 * system Wi-Fi settings with REQUEST_SET_WIFI, and onActivityResult calls connectCamera once the
 * phone is on the camera network. Every path updates the iv_wifi_state icon.
 */
package com.renvofen.jlcam.ui.home

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.DialogInterface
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
import com.clj.fastble.utils.HexUtil
import com.google.android.material.snackbar.Snackbar
import com.renvofen.jlcam.R
import m.mifan.ui.widget.frgament.BaseFragment
import com.renvofen.jlcam.ui.camera.ConnectionViewModel
import com.renvofen.jlcam.ui.camera.ControlActivity
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import com.renvofen.jlcam.ui.widget.SelectDialog
import kotlinx.coroutines.delay

/**
 * Holds the Bluetooth adapter and list dialog between the search and result steps; the lazily
 * built view model serves the Wi-Fi checks, the camera connection and coroutine launches.
 */
class ConnectionFragment : BaseFragment() {

    companion object {
        /**
         * Request codes checked in onActivityResult to tell apart the Bluetooth-enable request,
         * the Wi-Fi settings screen opened after the Bluetooth write, and the second-step Wi-Fi
         * case that also waits for viewModel.check.
         */
        const val REQUEST_ENABLE_BT = 1234
        const val REQUEST_SET_WIFI = 4343
        const val REQUEST_TWO_SET_WIFI = 4321
        /**
         * Service and characteristic UUIDs that both connect methods pass to BleManager.write.
         */
        const val BLUETOOTH_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val BLUETOOTH_WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb"
    }

    /**
     * Built on first access with no locking, which is enough because every access in this file
     * comes from fragment lifecycle methods or UI callbacks.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ConnectionViewModel(this)
    }

    override fun layout() = R.layout.frg_connect
    var reConnectCount = 0
    /**
     * Re-read from BluetoothAdapter.getDefaultAdapter on each search; it is null on devices
     * without Bluetooth.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Replaced with a new dialog each time a device list is shown, from either searchBluetooth or
     * onActivityResult.
     */
    private var listDialog: BluetoothListDialog? = null
    /**
     * Wires the connect button to jumpToPageById, then sets the Wi-Fi icon once so the page shows
     * the current state right away.
     */
    override fun onViewInit() {
        super.onViewInit()
        requireView().findViewById<TextView>(R.id.connectButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                jumpToPageById()
            }
        })
        checkWifiState()
    }
    /**
     * Only swaps the icon to the disconnected image; the null check skips the update if the layout
     * has no such view.
     */
    fun onWifiLost(needToastMsg: Boolean) {
        if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_disconnect)
    }

    /**
     * Counterpart of onWifiLost that shows the connected image.
     */
    fun onWifiConnection(needToastMsg: Boolean) {
        if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_connect)
    }

    /**
     * 进入该页面时 马上检测WiFi 状态  并作出相应的UI反馈
     */
    private fun checkWifiState() {
        // Not being on the camera access point settles the icon at once; only when it is does the
        // asynchronous check below decide.
        if (!viewModel.isCameraAP(requireContext())) {
            if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_disconnect)
            return
        }
        // The callback receives the check result, true meaning connected, and sets the icon to
        // match.
        viewModel.check {
            Log.d("112121->","是否连上摄像头WiFi" + it)
            if (it) {
                if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_connect)
            }
            else {
                if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_disconnect)
            }
        }
    }

    /**
     * Chooses the route for a button press: off the camera network the user is offered Bluetooth;
     * on it, the camera connection starts directly.
     */
    private fun jumpToPageById() {
        // The dialog's open-Bluetooth click is the only way into searchBluetooth from this button.
        if (!viewModel.isCameraAP(requireContext())) {
            val dialog = SelectDialog()
            dialog.setOnClickOpenBlueTooth(object :SelectDialog.OnOpenBlueToothClick{
                override fun onClickOpenBluetooth() {
                    searchBluetooth()
                }
            })
            dialog.showDialog(fragmentManager)
            return
        }
        connectCamera()
    }
    /**
     * Runs a chain of gates (adapter present, adapter enabled, location on), and each failing gate
     * ends the flow. After the enable request, the flow continues in onActivityResult; after the
     * location prompt, the user has to press the button again.
     */
    private fun searchBluetooth(){

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val adapter = mBluetoothAdapter
        // 检测当前设备是否支持蓝牙
        if (adapter == null) {
            // Device does not support Bluetooth
            val snackbar = Snackbar.make(requireView().findViewById<TextView>(R.id.connectButton), R.string.not_support_Bluetooth, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(Color.RED)
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.show()
        }else {
            // 判断蓝牙是否打开，如果未打开，打开蓝牙
            if (!adapter.isEnabled) {
                // The result comes back under REQUEST_ENABLE_BT, where the device list is opened
                // if the user accepted.
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                requireActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            } else{
                // Example: GPS off but network location on makes isLocationEnable true, so the
                // list opens.
                val isOpenLocationService = isLocationEnable()
                if(!isOpenLocationService) {
                    Toast.makeText(
                        requireContext(),
                        R.string.text_open_location_service,
                        Toast.LENGTH_SHORT
                    ).show()
                    val intent = Intent()
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    requireActivity().startActivity(intent)
                } else{
                    // Here the dialog is shown first and its listeners are attached afterwards.
                    listDialog = BluetoothListDialog()
                    listDialog?.showDialog(fragmentManager)

                    listDialog?.setOnOpenWifiListener(object : BluetoothListDialog.OnOpenWifiListener{

                        // Uses the scanned BleDevice object when the dialog supplies one;
                        // otherwise it connects by the address string alone.
                        override fun onOpenWifi(name: String?, address: String,bleDevice: BleDevice?) {
                            if(bleDevice != null) {
                                connectBluetoothByDevice(bleDevice)
                            }else {
                                connectBluetooth(address)
                            }
                        }
                    })
                    listDialog?.setOnCancelListener(object : BluetoothListDialog.OnCancelListener{
                        // Closing the list also stops any BLE scan still running.
                        override fun onCancel() {
                            Log.d("112121->","关闭蓝牙搜索")
                            BleManager.getInstance().cancelScan()
                        }

                    })
                }
            }
        }
    }

    /**
     * Each request code is tested separately, and resultCode matters only for the Bluetooth-enable
     * request. The Wi-Fi cases instead re-check the current network, since the settings screen is
     * left by navigating back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reached once the user agrees to turn Bluetooth on; with location services on, the
        // device list opens directly (no scan results while they are off).
        if(requestCode == REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                if (!isLocationEnable()) {
                    Toast.makeText(requireContext(), R.string.text_open_location_service, Toast.LENGTH_SHORT).show()
                    requireActivity().startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    return
                }
                // Repeats the device-list setup from searchBluetooth, but attaches the listeners
                // before showDialog, and its cancel listener only logs.
                listDialog = BluetoothListDialog()
                listDialog?.setOnOpenWifiListener(object : BluetoothListDialog.OnOpenWifiListener{
                    override fun onOpenWifi(name: String?, address: String,bleDevice: BleDevice?) {
                        if(bleDevice != null) {
                            connectBluetoothByDevice(bleDevice)
                        }else {
                            connectBluetooth(address)
                        }
                    }
                })
                listDialog?.setOnCancelListener(object : BluetoothListDialog.OnCancelListener{
                    override fun onCancel() {
                        Log.d("112121->","关闭蓝牙搜索")
                    }

                })
                listDialog?.showDialog(fragmentManager)
            }
        }
        // Returning from Wi-Fi settings after the Bluetooth write: connect only if the phone has
        // now joined the camera access point, otherwise do nothing.
        if (requestCode == REQUEST_SET_WIFI) {
            if (viewModel.isCameraAP(requireContext())) connectCamera()
        }
        // Stricter than the case above: besides being on the camera access point, viewModel.check
        // must report true before connectCamera runs.
        if(requestCode == REQUEST_TWO_SET_WIFI) {
            Log.d("123-->","直接第二步连接WiFi")
            // 连接上WiFi后做什么
            if (!viewModel.isCameraAP(requireContext())) return
            viewModel.check {
                if (it) connectCamera()
            }
        }
    }

    /**
     * Shows a blocking progress dialog, then asks the view model to open the camera connection.
     * The callback either opens ControlActivity or reports failure, and sets the Wi-Fi icon to
     * match in both cases.
     */
    private fun connectCamera() {
        val progress = ProgressDialog(requireContext())
        progress.setCancelable(false)
        progress.setMessage(getString(R.string.connecting))
        // Back and outside taps cannot close the dialog. This button only dismisses it, so the
        // connection attempt keeps running and its callback may still start ControlActivity.
        progress.setButton(
            DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel)
        ) { _, _ ->
        }
        progress.show()

        /**
         * 连接上摄像头AP后的第一次IO初始化过程，连接命令在ConnectionViewModel中
         */
        viewModel.connection("VideoCapture") {
            // On success the icon is updated and the dialog dismissed before ControlActivity
            // starts.
            if (it) {
                if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_connect)
                progress.dismiss()
                val intent = Intent(requireContext(), ControlActivity::class.java)
                startActivity(intent)
            } else {
                progress.dismiss()
                Toast.makeText(requireContext(), R.string.connect_failed, Toast.LENGTH_SHORT)
                    .show()
                if(requireView().findViewById<ImageView>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).setImageResource(R.drawable.wifi_disconnect)
            }
        }
    }

    /**
     * The address picked in the list dialog, handed to BleManager.connect.
     */
    private fun connectBluetooth(address:String) {
        // The sequence is connect, write the payload, disconnect, destroy BleManager, then send
        // the user to Wi-Fi settings. Every failure or cancel branch disconnects all devices and
        // destroys the manager, so no GATT link outlives this attempt.
        Log.d("123->","开始蓝牙连接" + address)
        val progress = ProgressDialog(requireContext())
        progress.setCancelable(false)
        progress.setMessage(getString(R.string.send_bluetooth_instruction))
        // Cancel tears down BleManager entirely instead of just hiding the dialog.
        progress.setButton(
            DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel)
        ) { dialog, _ ->
            dialog.dismiss()
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
        }
        progress.show()

        // 连接设备
        BleManager.getInstance().connect(address, object : BleGattCallback(){
            override fun onStartConnect() {

            }

            // The progress dialog is dismissed here as well, so a failed connect leaves no
            // blocking UI behind.
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Toast.makeText(requireContext(), R.string.connect_bluetooth_failed, Toast.LENGTH_SHORT).show()
                progress.dismiss()
                Log.d("123->","蓝牙连接失败原因"+exception.toString())
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }

            // The write is issued only after the GATT connection succeeds, and always to the fixed
            // service and characteristic from the companion.
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.d("123->","蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)
                // The payload is the bytes parsed from this hex string by HexUtil.
                val data = HexUtil.hexStringToBytes("0A")
                BleManager.getInstance().write(
                    bleDevice,
                    BLUETOOTH_SERVICE_UUID,
                    BLUETOOTH_WRITE_UUID,
                    data,
                    object : BleWriteCallback() {

                        // A successful write ends the Bluetooth part. The device is disconnected
                        // from the app side, so onDisConnected shows no interruption toast.
                        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                            progress.dismiss()
                            BleManager.getInstance().disconnect(bleDevice)
                            BleManager.getInstance().destroy()
                            Log.d("123->","蓝牙发送数据成功")
                            // 应该重新跳转填写WiFi密码
                            viewModel.launch {
                                Toast.makeText(requireContext(), R.string.to_connect_wifi, Toast.LENGTH_SHORT).show()
                                // The toast gets a second on screen before the Wi-Fi settings
                                // screen covers it. The request code routes the return to the
                                // REQUEST_SET_WIFI branch of onActivityResult.
                                delay(1000)
                                requireActivity().startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_SET_WIFI)
                            }
                        }

                        // Same teardown as a failed connect, followed by a send-failed toast.
                        override fun onWriteFailure(exception: BleException) {
                            progress.dismiss()
                            BleManager.getInstance().disconnectAllDevice()
                            BleManager.getInstance().destroy()
                            Toast.makeText(requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
                        }
                    })
            }

            // Only a disconnect the app did not ask for is reported. The app-side disconnect after
            // a successful write is silent.
            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                if (!isActiveDisConnected) {
                    Toast.makeText(requireContext(), R.string.connect_interrupt, Toast.LENGTH_SHORT).show()
                }
            }

        })
    }


    /**
     * Same connect, write, teardown and Wi-Fi settings sequence as connectBluetooth, but it
     * connects using the BleDevice object from the scan list instead of a MAC address string.
     */
    private fun connectBluetoothByDevice(bleDevice:BleDevice) {
        Log.d("123->","开始蓝牙连接" + bleDevice)
        val progress = ProgressDialog(requireContext())
        progress.setCancelable(false)
        progress.setMessage(getString(R.string.send_bluetooth_instruction))
        progress.setButton(
            DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel)
        ) { dialog, _ ->
            dialog.dismiss()
            BleManager.getInstance().disconnectAllDevice()
            BleManager.getInstance().destroy()
        }
        progress.show()

        // 连接设备
        BleManager.getInstance().connect(bleDevice, object : BleGattCallback(){
            override fun onStartConnect() {

            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                Toast.makeText(requireContext(), R.string.connect_bluetooth_failed, Toast.LENGTH_SHORT).show()
                progress.dismiss()
                Log.d("123->","蓝牙连接失败原因"+exception.toString())
                BleManager.getInstance().disconnectAllDevice()
                BleManager.getInstance().destroy()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.d("123->","蓝牙连接成功" + bleDevice.mac + "  " + bleDevice.name)
                val data = HexUtil.hexStringToBytes("0A")
                BleManager.getInstance().write(
                    bleDevice,
                    BLUETOOTH_SERVICE_UUID,
                    BLUETOOTH_WRITE_UUID,
                    data,
                    object : BleWriteCallback() {
                        // Same handling as in connectBluetooth: disconnect, destroy, then open
                        // Wi-Fi settings after a one-second pause.
                        override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                            progress.dismiss()
                            BleManager.getInstance().disconnect(bleDevice)
                            BleManager.getInstance().destroy()
                            Log.d("123->","蓝牙发送数据成功")
                            // 应该重新跳转填写WiFi密码
                            viewModel.launch {
                                Toast.makeText(requireContext(),R.string.to_connect_wifi, Toast.LENGTH_SHORT).show()
                                delay(1000)
                                requireActivity().startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_SET_WIFI)
                            }
                        }

                        override fun onWriteFailure(exception: BleException) {
                            progress.dismiss()
                            BleManager.getInstance().disconnectAllDevice()
                            BleManager.getInstance().destroy()
                            Toast.makeText(requireContext(), R.string.send_failed, Toast.LENGTH_SHORT).show()
                        }
                    })
            }

            // As in connectBluetooth, a toast is shown only when the link drops without the app
            // disconnecting it.
            override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                if (!isActiveDisConnected) {
                    Toast.makeText(requireContext(), R.string.connect_interrupt, Toast.LENGTH_SHORT).show()
                }
            }

        })
    }


    /**
     * Returns true if either the GPS or the network provider is enabled; it is false only when
     * both are off.
     */
    private fun isLocationEnable(): Boolean {
        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        return gpsProvider || networkProvider
    }

}
