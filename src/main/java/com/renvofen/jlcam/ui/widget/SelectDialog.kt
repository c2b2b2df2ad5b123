/*
 * Shows a centered dialog with two choices: opening the system Wi-Fi settings, or turning on
 * Bluetooth through a callback the host supplies. onCreateDialog inflates the layout, wires both
 * buttons and sizes the window from the screen metrics. showDialog and hideDialog are guarded by
 * isShow, which onResume and onPause also set, so a second show while the dialog is visible is
 * ignored. Each button runs its action first and then dismisses the dialog.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.home.DeviceFragment

class SelectDialog : DialogFragment() {

    private lateinit var contentView: View
    private lateinit var btConnectWifi: TextView
    private lateinit var btBlueTooth: TextView
    private var mScreenDensity = 0f
    private var mScreenHeight = 0
    private var mScreenWidth = 0
    /**
     * True from showDialog or onResume until hideDialog or onPause; it stops showDialog from
     * adding the fragment twice and hideDialog from dismissing a dialog that is not shown.
     */
    private var isShow = false
    private var mContext: Activity? = null
    /**
     * Must be set through setOnClickOpenBlueTooth before the Bluetooth button is tapped, or
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var onOpenBlueToothClick:OnOpenBlueToothClick

    fun setOnClickOpenBlueTooth(clickOpenBlueToothClick: OnOpenBlueToothClick){
        onOpenBlueToothClick = clickOpenBlueToothClick
    }

    /**
     * 从attach转变为使用context的方法执行
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires the host to be an Activity; any other context throws
        // ClassCastException.
        mContext = context as Activity
    }

    /**
     * 从attach转变为使用context的方法执行
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = context as Activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // initListener must run after this assignment, because it looks up both buttons inside
        // contentView.
        contentView = View.inflate(mContext, R.layout.dialog_select, null)
        initListener()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        val metrics = DisplayMetrics()
        val windowManager = mContext!!.windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        // 把宽高等参数统一的一起获取一下子
        mScreenDensity = metrics.density
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels
        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            // 设置窗体背景
            dialogWindow.setBackgroundDrawable(
                ColorDrawable(
                    resources.getColor(
                        R.color.colorTrans
                    )
                )
            )
            // 背景恢复正常的黑背景。
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val layoutParams = dialogWindow.attributes
            layoutParams.gravity = Gravity.CENTER
            // Multiplying before dividing keeps the integer result exact enough: a screen 1080
            // pixels wide gives 4320 / 5 = 864 pixels.
            layoutParams.width = mScreenWidth * 4 / 5
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialogWindow.attributes = layoutParams
        }
        return dialog
    }

    private fun initListener() {
        btConnectWifi = contentView.findViewById(R.id.bt_connect_wifi)
        btBlueTooth = contentView.findViewById(R.id.bt_bluetooth_open)
        btConnectWifi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The result goes to the host activity with request code REQUEST_TWO_SET_WIFI, not
                // to this fragment.
                requireActivity().startActivityForResult(
                    Intent(Settings.ACTION_WIFI_SETTINGS), DeviceFragment.REQUEST_TWO_SET_WIFI)
                hideDialog()
            }
        })
        btBlueTooth.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                onOpenBlueToothClick.onClickOpenBluetooth()
                hideDialog()
            }

        })
    }

    fun showDialog(fragmentManager: FragmentManager?) {
        if (isShow || fragmentManager == null) {
            return
        }
        // show commits its transaction asynchronously, so isShow is set here rather than left to
        // onResume; this blocks a second call that arrives before the commit runs.
        show(fragmentManager, "TAG")
        isShow = true
    }

    fun hideDialog() {
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    override fun onResume() {
        super.onResume()
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        // While the host is paused, isShow is false, so hideDialog does nothing and showDialog is
        // not blocked until onResume sets the flag again.
        isShow = false
    }

    public fun interface OnOpenBlueToothClick{
          fun onClickOpenBluetooth()
    }

}
