/*
 * Hosts the app's main screens, swapping one fragment at a time into fragmentHostView from the
 * bottom navigation bar. The album view model reports wifi events. Each event shows a toast when
 * the device is lost and is then passed to dispatchWifiEvent. That method either notifies a
 * DeviceFragment or swaps between the camera and phone settings fragments. A swap that arrives
 * while the window lacks focus is stored in two flags and carried out by onWindowFocusChanged.
 * Storage, location and Bluetooth permissions are requested on every onStart.
 */
package com.renvofen.jlcam

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.camera.settings.CameraSettingsFragment
import com.renvofen.jlcam.ui.home.DeviceFragment
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.SettingsFragment
import com.renvofen.jlcam.ui.home.album.AlbumViewModel
import com.tbruyelle.rxpermissions2.RxPermissions

import java.util.Locale

class MainActivity : BaseAppCompatActivity(),PhotosFragment.AlbumEventDelegate {
    private lateinit var rxPermissions: RxPermissions
    /**
     * Menu id of the last selected tab; onBackPressed uses it to tell when the photos tab is
     * showing.
     */
    private var fragmentId: Int = 0
    /**
     * Set when a settings fragment swap is waiting for the window to regain focus.
     */
    private var changeSettingFragment = false
    /**
     * Chooses the settings fragment to show: true means CameraSettingsFragment, false means
     * SettingsFragment.
     */
    private var settingFragmentState = false
    /**
     * Mirrors window focus and starts as true, so swaps happen at once until focus is first lost.
     */
    private var activityVisible = true

    private lateinit var albumViewModel:AlbumViewModel
    private lateinit var currentFragment: Fragment

    /**
     * Hides the bottom bar while the album is in selection mode (enable true) and shows it again
     * otherwise.
     */
    override fun onItemCheckableChange(enable:Boolean) {

        val bottomView = findViewById<BottomNavigationView>(R.id.bottomNavView)
        bottomView.visibility = if(enable) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWindow().navigationBarColor = Color.WHITE
        rxPermissions = RxPermissions(this)

        setContentView(R.layout.activity_main)
        // This runs before albumViewModel is assigned, which is only possible because
        // connectionFragment falls to the DeviceFragment branch. The settings id would read the
        // uninitialised view model.
        switchFragment(R.id.connectionFragment)
        val bottomMenuBar = findViewById<BottomNavigationView>(R.id.bottomNavView)
        bottomMenuBar.setOnNavigationItemSelectedListener { item ->
            switchFragment(item.itemId)
            true
        }
        albumViewModel = ViewModelProviders.of(this).get(AlbumViewModel::class.java)

        albumViewModel.wifiObserver(this){event,needToastMsg->
            if(event == 1){
                val config = resources.configuration
                // Resolves the lost-device text through a context built for the default locale.
                config.setLocale(Locale.getDefault())
                val mContext = createConfigurationContext(config)
                Toast.makeText(this,mContext.getString(R.string.lost_device),Toast.LENGTH_LONG).show()
            }
            dispatchWifiEvent(event,needToastMsg)
        }
    }

    // event 1: wifi lost, event 2: wifi connected
    private fun dispatchWifiEvent(event: Int, needToastMsg: Boolean){
        if(currentFragment is DeviceFragment){
            when(event){
                1 ->{
                    (currentFragment as DeviceFragment).onWifiLost(needToastMsg)
                }
                2 ->{
                    (currentFragment as DeviceFragment).onWifiConnection(needToastMsg)
                }
            }
        }

        if(currentFragment is CameraSettingsFragment || currentFragment is SettingsFragment){
            when(event){
                1 ->{
                    // Example: CameraSettingsFragment showing and event 1 marks a swap to
                    // SettingsFragment. SettingsFragment showing and event 2 marks a swap to
                    // CameraSettingsFragment.
                    changeSettingFragment = currentFragment is CameraSettingsFragment
                    settingFragmentState = false
                }
                2 ->{
                    changeSettingFragment = currentFragment is SettingsFragment
                    settingFragmentState = true
                }
            }
            // With focus, the fragment is replaced even when it already matches the event. For
            // example, SettingsFragment with event 1 gets a fresh SettingsFragment. Without focus
            // the flags stay set for onWindowFocusChanged.
            if(activityVisible){
                currentFragment = if(settingFragmentState){
                    CameraSettingsFragment()
                }else{
                    SettingsFragment()
                }
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentHostView,currentFragment).commit()
                changeSettingFragment = false
            }
        }
    }

    private fun switchFragment(itemId:Int) {
        // Every call builds a new fragment instance, so reselecting a tab discards the previous
        // fragment's state.
        currentFragment = when (itemId) {
            R.id.photosFragment -> PhotosFragment()
            R.id.settingsFragment -> getSettingsFragment()
            else -> DeviceFragment()
        }
        fragmentId = itemId
        supportFragmentManager.beginTransaction().replace(R.id.fragmentHostView,currentFragment).commit()
    }

    private fun getSettingsFragment():Fragment{
        // Camera settings are offered only while the phone is on the camera's wifi.
        return if(albumViewModel.isCameraWifi()) CameraSettingsFragment() else SettingsFragment()
    }

    override fun onBackPressed() {
        if(fragmentId == R.id.photosFragment){
            // On the photos tab, the first back press leaves selection mode instead of closing the
            // activity.
            if(albumViewModel.isCheck()){
                albumViewModel.onCheckEvent(false)
                return
            }
        }

        super.onBackPressed();
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    internal fun goToSystemPermissionUi() {
        val intent = Intent()
        // The settings screen is opened in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", this.packageName, null)
        this.startActivity(intent)
    }


    internal fun checkPermissions(){
        // The permissions are combined into a single result, so one denial counts for the whole
        // group.
        rxPermissions.requestEachCombined(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADMIN)
            .subscribe { permission ->
                // Permanently denied: send the user to the app's system settings page
                if(!permission.granted && !permission.shouldShowRequestPermissionRationale){
                    goToSystemPermissionUi()
                }
            }
    }

    override fun onStart() {
        super.onStart()
        // This also runs when the user returns from the settings page, so the permissions are
        // asked for again.
        checkPermissions()
    }

    /**
     * onStart follows onRestart and asks for the permissions, so they are not asked here too.
     */
    override fun onRestart() {
        super.onRestart()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        activityVisible = hasFocus
        // A pending swap is applied on the next focus change, whichever way focus goes, and the
        // flag is then cleared.
        if(changeSettingFragment){
            println("onwifi===可见后切换fragment")
            currentFragment = if(settingFragmentState){
                CameraSettingsFragment()
            }else{
                SettingsFragment()
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentHostView,currentFragment).commit()
            changeSettingFragment = false
        }
    }
}
