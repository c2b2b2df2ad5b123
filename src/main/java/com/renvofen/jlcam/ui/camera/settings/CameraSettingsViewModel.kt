/*
 * Drives a camera settings screen by sending commands to WifiCamera in coroutines from
 * LiveCoroutineScope and publishing the results through LiveData. Construction runs refresh at
 * once, which switches the camera into setup mode, loads the preference list into menuList and
 * syncs the time. When the user edits an item, preferenceChange marks it busy and routes it by
 * type to a setter. Each setter sends one command, restores the item on failure, posts a
 * SettingResult, and clears the busy flag when its job completes. GPS items go out through Event
 * instead and return through setGPS.
 */
package com.renvofen.jlcam.ui.camera.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.renvofen.jlcam.MLog
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ui.camera.settings.preferences.EditValuePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.FormatPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.GPSPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.ResetPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference

class CameraSettingsViewModel(
    owner: LifecycleOwner,
    private val event: Event
) : LiveCoroutineScope(owner), MenuSettingDelegate.MenuSettingDelegateCallback {

    /**
     * Holds the outcome of the latest refresh: Success with the loaded preferences, or Fail with
     * the throwable that ended the job.
     */
    val menuList = MutableLiveData<ResultX<List<Preference>>>()
    /**
     * Emits a result for each finished change request, whether the camera returned failure or the
     * job threw.
     */
    val settingResult = MutableLiveData<SettingResult>()

    data class SettingResult(
        val success: Boolean,
        val preference: Preference
    )

    /**
     * Host callbacks. The loading dialog pair is used only by reset and format, and getGpsLocation
     * receives GPS items instead of a command being sent here.
     */
    interface Event {
        fun onShowLoadingDialog(msg: String)
        fun onHideLoadingDialog()
        fun getGpsLocation(preference: GPSPreference)
    }

    /**
     * Loads the menu as soon as the view model exists, so observers of menuList get a value
     * without calling refresh themselves.
     */
    init {
        refresh()
    }

    /**
     * Only logs the changed properties and updates no state.
     */
    override fun onMenuSettingDelegateCallback(menu: Menu, property: Array<MenuSettingDelegate.Property>) {
        MLog.d("onMenuSettingDelegateCallback：${property.joinToString()}")
    }

    fun refresh() {
        // The steps run in order, so if setMode throws, getPreferences never runs and no list is
        // loaded.
        launch {
            //设置模式
            WifiCamera.setMode(CameraMode.SETUP)
            menuList.value = ResultX.Success(WifiCamera.getPreferences())
            //时间同步
            WifiCamera.syncTime()
        }.invokeOnCompletion {
            // Any throwable, including cancellation, replaces the list with Fail. For example, if
            // syncTime throws, the Success posted just before it is overwritten.
            if (it != null) {
                menuList.value = ResultX.Fail(it)
            }
        }
    }

    fun preferenceChange(preference: Preference) {
        // Marks the item busy. Each launched setter clears the flag in its completion handler, but
        // the GPS branch leaves it set until a setGPS job completes.
        preference.setting = true
        // The first matching branch wins, and any type not listed falls through to the generic
        // setting command.
        when (preference) {
            is PeriodPreference -> targetRecordingTimeSet(preference)
            is TimeLapsePreference -> timeLapseSet(preference)
            is EditValuePreference -> valueSet(preference)
            is WifiPreference -> wifiSet(preference)
            is FormatPreference -> format(preference)
            is ResetPreference -> reset(preference)
            is GPSPreference -> event.getGpsLocation(preference)
            else -> setting(preference)
        }
    }

    private fun wifiSet(preference: WifiPreference) {
        launch {
            // A false success from the camera is handled inside the job. The completion handler's
            // failure branch runs only for jobs that throw or are cancelled.
            val result = WifiCamera.wifiSet(preference.ssid, preference.password)
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            // Runs whether the job succeeded or failed, so the busy flag is cleared once the job
            // ends.
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun valueSet(preference: EditValuePreference) {
        launch {
            val result = WifiCamera.valueSet(
                toggle = preference.toggle,
                cmd = preference.key,
                value = preference.value
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun targetRecordingTimeSet(preference: PeriodPreference) {
        launch {
            // The times are sent without separators, so 08:30 is sent as 0830.
            val result = WifiCamera.targetRecordingTimeSet(
                toggle = preference.toggle,
                timeStart = preference.timeStart.replace(":", ""),
                timeStop = preference.timeStop.replace(":", "")
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun timeLapseSet(preference: TimeLapsePreference) {
        launch {
            // position is sent as the id, and time loses its colons the same way, so 00:05 becomes
            // 0005.
            val result = WifiCamera.timeLapseSet(
                id = preference.position,
                time = preference.time.replace(":", "")
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }

    }

    private fun reset(preference: ResetPreference) {
        // The dialog opens before launching and is hidden in the completion handler, so it closes
        // whether the command succeeds, fails or throws.
        event.onShowLoadingDialog(preference.processingText)
        launch {
            val result = WifiCamera.setting(
                cmd = preference.key,
                value = preference.setValue
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
            event.onHideLoadingDialog()
        }
    }

    private fun format(preference: FormatPreference) {
        // Sends the same kind of command as setting, but wrapped in the loading dialog like reset.
        event.onShowLoadingDialog(preference.processingText)
        launch {
            val result = WifiCamera.setting(
                cmd = preference.key,
                value = preference.setValue
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
            event.onHideLoadingDialog()
        }
    }

    /**
     * Fallback for any preference type not matched in preferenceChange. It sends the item's key
     * and setValue as a plain command.
     */
    private fun setting(preference: Preference) {
        launch {
            val result = WifiCamera.setting(
                cmd = preference.key,
                value = preference.setValue
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    /**
     * Nothing in this class calls it. It sends the key, the value and both coordinates, and it
     * clears the busy flag left set by the GPS branch of preferenceChange.
     */
    fun setGPS(preference: GPSPreference){
        launch {
            val result = WifiCamera.setGPS(
                cmd = preference.key,
                value = preference.setValue,
                longitudeValue = preference.longitudeValue,
                latitudeValue = preference.latitudeValue
            )
            checkNeedRestore(result.success, preference)
            settingResult.value = SettingResult(result.success, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    /**
     * Calls restore only when the request failed. On success, the preference is left untouched.
     */
    private fun checkNeedRestore(success: Boolean, preference: Preference) {
        if (!success) {
            preference.restore()
        }
    }

}
