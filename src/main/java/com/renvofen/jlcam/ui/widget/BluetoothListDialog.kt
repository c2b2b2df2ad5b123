/*
 * Shows a centered, dimmed dialog that lists nearby Bluetooth LE devices and passes the one the
 * user taps to a caller-supplied listener. Calling show starts a FastBle scan from the main-thread
 * scope. The scan hands this dialog to BluetoothScanCallback, which writes results straight into
 * the public adapter and pbLoading. The isShow flag guards showDialog and hideDialog and also
 * follows onResume and onPause. Closing through dismiss notifies the cancel listener and tears
 * down scanning and connections.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.renvofen.jlcam.R
import com.renvofen.jlcam.adapter.BluetoothAdapter
import com.renvofen.jlcam.adapter.BluetoothBean

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class BluetoothListDialog : DialogFragment() {

    private lateinit var contentView: View
    private var mContext: Activity? = null
    private var mScreenDensity: Float = 0f
    private var mScreenHeight: Int = 0
    private var mScreenWidth: Int = 0
    private var isShow = false
    private var mReceiver: BroadcastReceiver? = null
    private var onCancelListener:OnCancelListener? = null

    private lateinit var recycleBluetooth: RecyclerView
    private lateinit var tvCancel: TextView
    /**
     * Public because BluetoothScanCallback toggles it; both it and adapter are first assigned in
     * initListener during onCreateDialog, so neither may be read before the dialog has been
     * created.
     */
    lateinit var pbLoading : ProgressBar
    lateinit var adapter: BluetoothAdapter
    /**
     * Handed to the adapter as its backing list; scan results are added through adapter.add, and
     * clicks read them back through adapter.list.
     */
    private val bluetoothList: MutableList<BluetoothBean> = ArrayList()
    /**
     * Must be set through setOnOpenWifiListener before the user taps a row, otherwise the lateinit
     * access in the click handler throws.
     */
    private lateinit var onOpenWifiListener: OnOpenWifiListener
    /**
     * Its running scans are cancelled in onDestroy; the job itself stays open, so showing the
     * same dialog again starts a new scan.
     */
    private val job = Job()
    private val mainScope = CoroutineScope(Dispatchers.Main + job)

    override fun onDestroy() {
        super.onDestroy()
        job.cancelChildren()
    }

    /**
     * 选中蓝牙设备回调接口
     */
    fun interface OnOpenWifiListener {
        fun onOpenWifi(name: String?, address: String, bleDevice: BleDevice?)
    }

    fun setOnOpenWifiListener(listener: OnOpenWifiListener) {
        this.onOpenWifiListener = listener
    }

    /**
     * 取消回调接口
     */
    fun interface OnCancelListener {
        fun onCancel()
    }

    fun setOnCancelListener(cancelListener:OnCancelListener) {
        Log.d("112121->","setOnCancelListener方法")
        this.onCancelListener = cancelListener
    }

    /**
     * Both onAttach overloads keep the host as an Activity; onCreateDialog dereferences it with
     * !!, so the fragment has to be attached to an Activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as Activity
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = context as Activity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        contentView = View.inflate(mContext, R.layout.dialog_bluetooth_list, null)
        // Runs first so recycleBluetooth, pbLoading and adapter exist before the dialog or a scan
        // callback touches them.
        initListener()

        //请求无标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        //触摸外部可关闭对话框，如果不想让对话框关闭就false
        dialog.setCanceledOnTouchOutside(true)

        //获取屏幕参数
        val displayMetrics = DisplayMetrics()
        mContext!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        //密度
        mScreenDensity = displayMetrics.density
        //屏幕高度（px）
        mScreenHeight = displayMetrics.heightPixels
        //屏幕宽度（px）
        mScreenWidth = displayMetrics.widthPixels
        //Dialog是否可以取消点击返回键，默认为true是能取消的，如果false则点击返回不会取消对话框
        isCancelable = false

        //获取到当前的Window,设置透明背景
        val window: Window? = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorTrans)))
            //窗体背后变暗
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // The size comes from raw screen pixels with integer division: on a 1080 x 2340 screen
            // the window is 4 * 1080 / 5 = 864 px wide and 2340 / 2 = 1170 px tall.
            val layoutParams = window.attributes
            //设置显示位置
            layoutParams.gravity = Gravity.CENTER
            //设置窗体宽度
            layoutParams.width = 4 * mScreenWidth / 5
            //设置窗体高度
            layoutParams.height = mScreenHeight / 2
            // Assigning the attributes back is what applies the edited gravity, width and height
            // to the window.
            window.attributes = layoutParams
        }
        //返回对话框
        return dialog
    }

    private fun initListener() {
        recycleBluetooth = contentView.findViewById(R.id.recycler_bluetooth)
        tvCancel = contentView.findViewById(R.id.bt_cancel)
        pbLoading = contentView.findViewById(R.id.pb_loading)
        adapter = BluetoothAdapter(bluetoothList)
        recycleBluetooth.layoutManager = LinearLayoutManager(context)
        recycleBluetooth.adapter = adapter
        // The listener receives the bean at the tapped position before hideDialog runs. Connected
        // devices are therefore disconnected by dismiss only after the caller has been handed the
        // BleDevice.
        adapter.setOnItemClick(object : BluetoothAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                onOpenWifiListener.onOpenWifi(
                    adapter.list[position].name,
                    adapter.list[position].address,
                    adapter.list[position].bleDevice
                )
                hideDialog()
            }
        })
        tvCancel.setOnClickListener { hideDialog() }
    }

    private fun registerBroadcastReceiver() {
        // 注册广播监听搜索到的蓝牙设备
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action
                if (BluetoothDevice.ACTION_FOUND == action) {
                    //发现蓝牙设备，显示名称
                    val device: BluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(
                        BluetoothDevice.EXTRA_DEVICE
                    ) ?: return
                    Log.d("112121->", "${device.name}\n${device.address}")
                    if (device.name != null && (device.name.contains("tracker", ignoreCase = true) || device.name.contains("trail_", ignoreCase = true))) {
                        pbLoading.visibility = View.GONE
                        adapter.add(BluetoothBean(device.name, device.address, null))
                    }
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        activity?.registerReceiver(mReceiver, filter)
    }

    fun showDialog(fragmentManager: FragmentManager?) {
        // Prevents a second show from adding the fragment again under the same tag while it is
        // already up; a null manager is silently ignored.
        if (!isShow && fragmentManager != null) {
            show(fragmentManager, "TAG")
            isShow = true
        }
    }

    fun hideDialog() {
        // Dismisses only while isShow is true, so repeated taps on cancel or on a row cause at
        // most one dismiss.
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    /**
     * Runs for every explicit dismiss, including after a device is picked, so the cancel listener
     * fires in both cases. The order is: remove the dialog, notify the listener, stop the scan,
     * then disconnect every connected BLE device if there is any.
     */
    override fun dismiss() {
        super.dismiss()
        if (onCancelListener!=null){
            onCancelListener?.onCancel()
        }
        BleManager.getInstance().cancelScan();
        val isConnect = BleManager.getInstance().allConnectedDevice
        if (isConnect.isNotEmpty()){
            BleManager.getInstance().disconnectAllDevice()
        }
    }

    override fun onResume() {
        super.onResume()
        // Because onResume and onPause also write isShow, showDialog and hideDialog act on whether
        // the fragment is currently resumed, not only on their own earlier calls.
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        isShow = false
        //取消注册搜索广播
        if (mReceiver != null) {
            requireActivity().unregisterReceiver(mReceiver)
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // Each show starts a fresh scan right after the fragment transaction is queued.
        searchBluetooth()
    }

    /**
     * 搜索蓝牙
     */
    fun searchBluetooth(){
        Log.d("123->","BluetoothListDialog searchBluetooth")
        mainScope.launch {
            // 记录本次扫描是否有结果
            val hasScanResult = AtomicBoolean()
            // The callback keeps a reference to this dialog and updates its adapter and pbLoading
            // directly.
            BleManager.getInstance().scan(BluetoothScanCallback(this@BluetoothListDialog, hasScanResult))
        }
    }

    private fun checkBlueToothState(): Boolean {
        // 判断是否有A2DP、HEADSET或HEALTH连接的蓝牙设备
        val a2dpState = BleManager.getInstance()
            .bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)
        val headsetState = BleManager.getInstance()
            .bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        val healthState = BleManager.getInstance()
            .bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)
        val checkDeviceStatus = if (a2dpState == BluetoothProfile.STATE_CONNECTED) {
            a2dpState
        } else if (headsetState == BluetoothProfile.STATE_CONNECTED) {
            headsetState
        } else if (healthState == BluetoothProfile.STATE_CONNECTED) {
            healthState
        } else {
            -1
        }

        // 目前只需要知道有没有蓝牙设备连接就可以了
        BleManager.getInstance().bluetoothAdapter.getProfileProxy(
            requireActivity(),
            object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                }

                override fun onServiceDisconnected(profile: Int) {
                }
            },
            checkDeviceStatus
        )
        return checkDeviceStatus != -1
    }
}
