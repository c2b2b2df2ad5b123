/*
 * Wraps CameraApi as a singleton that sends one camera request per call, awaits the reply, and
 * tracks camera state between calls. Every successful setMode records the current mode and the
 * last media mode, and checkPreviewEnable uses them to return to a media mode. The dictionary and
 * menu JSON are cached in fields shared by connection, getPreferences and checkFeaturesEnable.
 * connection should run first, because it loads the translation and the feature flags. Media
 * listing switches the camera to STORAGE first, and the settings parsing runs on Dispatchers.IO.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.camera.settings.parser.MenuList
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceBuilder
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceCurrentValues
import com.renvofen.jlcam.ui.camera.settings.preferences.PreferenceTranslate
import java.io.IOException
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject

object WifiCamera {
    private val cameraApi: CameraApi = CameraApi.getInstance()
    var translate: PreferenceTranslate? = null
        private set
    /**
     * Replaced as a whole by checkFeaturesEnable only when the menu JSON has an "App Layout"
     * object; emptyFeatures resets it to defaults.
     */
    var featuresEnable: FeaturesEnable = FeaturesEnable()
        private set

    const val MEDIA_TYPE_PHOTO = CameraApi.MEDIA_TYPE_PHOTO
    const val MEDIA_TYPE_VIDEO = CameraApi.MEDIA_TYPE_VIDEO


    fun emptyFeatures() {
        featuresEnable = FeaturesEnable()
    }

    fun isVideo(type: Int): Boolean {
        return CameraApi.isVideo(type)
    }

    // 当前是否摄像头AP 模式
    fun isCameraAP(context: Context, checkConnected: Boolean = true): Boolean {
        val ip = WifiHelper(context).getWifiAddress(checkConnected)
        // The device counts as the camera's access point only when the Wi-Fi address is exactly
        // the camera's.
        return ip == CameraApi.IP
    }

    /**
     * A thrown exception, such as a network failure, gives false instead of propagating.
     */
    suspend fun powerOff() =
        try {
            cameraApi.powerOff().await().success
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }

    var videoStreamUrl: String =
        CameraApi.VIDEO_STREAM_URL
        private set

    val streamRefreshEvent = MutableLiveData<String>()

    fun release() {
    }

    @Suppress("DEPRECATION")
    suspend fun imagePrint(fid: String) = cameraApi.imagePrint(fid).await()

    @Suppress("DEPRECATION")
    suspend fun imagePrint(chksum: Int, w: Int, h: Int) =
        cameraApi.imagePrint(chksum, w, h, 2).await()
    suspend fun upload(data: MultipartBody.Part) {
        cameraApi.upload(data).await()
    }
    suspend fun upload2(data: RequestBody) {
        cameraApi.upload2(data).await()
    }

    /**
     * Stays empty until the first successful setMode, and while it is empty checkPreviewEnable
     * does nothing.
     */
    private var currentMode: String = ""

    /**
     * Holds the last successfully set mode that CameraMode.isMediaMode accepts, starting at
     * VIDEO_CAPTURE; it is the mode re-applied to restore preview.
     */
    private var currentMediaMode: String = CameraMode.VIDEO_CAPTURE

    /**
     * An empty value means not fetched yet. A failed fetch in connection leaves it empty, so the
     * next call tries again, and once filled it is reused for the rest of the process.
     */
    private var cacheDicJson = ""

    /**
     * checkFeaturesEnable refreshes this on every call, while getPreferences fills it only when it
     * is empty.
     */
    private var menuCacheJson = ""

    suspend fun connection(): Boolean {
        // 设备连接后将其（重置）设置 为 上电模式
        setMode(CameraMode.SETUP)

        // A failed fetch yields an empty string, which leaves translate at its previous value.
        val dicJson = if (cacheDicJson.isEmpty()) {
            try {
                val str = cameraApi.getSetupJson("GetDicJson").await().string()
                cacheDicJson = str
                str
            } catch (exception: Exception) {
                ""
            }
        } else {
            cacheDicJson
        }

        if (dicJson.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                translate = PreferenceTranslate(dicJson)
            }
        }

        return try {
            // also runs checkFeaturesEnable whether or not the switch succeeded. That call sets
            // SETUP again, so afterwards currentMode is SETUP while currentMediaMode is
            // VIDEO_CAPTURE.
            setMode(CameraMode.VIDEO_CAPTURE).success.also {
                checkFeaturesEnable()
            }
        } catch (exception: Exception) {
            false
        }
    }

    // true when the camera answers
    suspend fun check(): Boolean =
        try {
            // Only whether the request throws matters; the battery data is discarded.
            getBatteryStatus()
            true
        } catch (ex: Exception) {
            false
        }

    //维持视频流
    suspend fun checkPreviewEnable() {
        // For example, after getMediaList switches to STORAGE, and if isMediaMode rejects STORAGE,
        // this call restores the last media mode.
        if (currentMode.isNotEmpty() && !CameraMode.isMediaMode(currentMode)) {
            setMode(currentMediaMode)
        }
    }

    suspend fun setNightMode(on: Boolean) = setting("NightMode", "${if (on) 1 else 0}")

    suspend fun getNightMode(): Boolean {
        // A missing "Flag" reads as 0 and gives false; malformed JSON throws JSONException.
        val nightModeJson = cameraApi.getSetupJson("GetNightModeFlag").await().string()
        return JSONObject(nightModeJson).optInt("Flag") == 1
    }

    suspend fun getSDCardInfo() = cameraApi.getSDCardInfo().await()

    suspend fun getBatteryStatus() = cameraApi.getBatteryStatus().await()

    suspend fun setMode(@CameraMode.Companion.CameraModeType mode: String): CamResponse {
        // State changes only on success, so a failed or thrown request leaves both mode fields as
        // they were.
        return cameraApi.setMode(mode).await().apply {
            if (success) {
                currentMode = mode
                if (CameraMode.isMediaMode(currentMode)) {
                    currentMediaMode = mode
                }
            }
        }
    }

    suspend fun record(start: Boolean) =
        cameraApi.action(if (start) 1 else 0).await()

    suspend fun photo(print: Boolean) =
        cameraApi.action(if (print) 2 else 1)
            .await()

    suspend fun getMediaList(page: Int): List<AlbumItem>? {
        // Returns null only when the switch to STORAGE fails.
        if (!setMode(CameraMode.STORAGE).success) {
            return null
        }
        // The response is discarded; the list itself comes from the separate getFileList request
        // in loadMediaList.
        cameraApi.getMediaList(page).await()
        return withContext(Dispatchers.IO) {
            loadMediaList();
        }
    }

    suspend fun getMediaFiles(type: Int, page: Int): List<AlbumItem> {
        // Only page 0 switches to STORAGE; later pages assume the camera is still in that mode.
        if (page == 0 && !setMode(CameraMode.STORAGE).success) {
            return emptyList()
        }
        // An unsupported type throws only after the page 0 mode switch has already been sent.
        val typeString = when (type) {
            MEDIA_TYPE_PHOTO -> "Photo"
            MEDIA_TYPE_VIDEO -> "Video"
            else -> throw IllegalArgumentException("[$type],该类型还没支持！！ by getMediaFiles")
        }

        val mediaFiles = try {
            cameraApi.getMediaFiles(page, typeString).await()
        } catch (ex: Exception) {
            MediaFiles()
        }
        return mediaFiles.files
    }

    suspend fun getMediaFileSize(): MediaFileSize {
        return try {
            cameraApi.getMediaFileSize().await()
        } catch (e: Exception) {
            MediaFileSize()
        }
    }

    suspend fun deleteMedia(data: List<AlbumItem>) {
        // deleteMediaItems blocks on execute(), so it is moved onto the IO dispatcher.
        withContext(Dispatchers.IO) {
            deleteMediaItems(data)
        }
    }


    /**
     * Preference Set methods
     */

    // 延时摄影设置
    suspend fun timeLapseSet(id: Int, time: String): CamResponse {
        // For id 2 only the mode is sent. In either case the caller receives only the mode
        // request's response.
        if (id != 2) {
            cameraApi.setting(mapOf("TimeLapseHHMMSS" to time)).await()
        }
        return cameraApi.setting(mapOf("TimeLapseMode" to id.toString())).await()
    }

    // toggles a feature, then sets its related value
    suspend fun valueSet(toggle: Boolean, value: String, cmd: String): CamResponse {
        // Only these two commands map to a value key.
        val cmdSet = when (cmd) {
            "PasswordProtectionMode" -> "Password"
            "SerialNoEn" -> "SerialNoSet"
            else -> ""
        }
        // switch the feature first
        cameraApi.setting(mapOf(cmd to if (toggle) "0" else "1")).await()
        return cameraApi.setting(mapOf(cmdSet to value)).await()
    }

    //定时录像
    suspend fun targetRecordingTimeSet(
        toggle: Boolean,
        timeStart: String,
        timeStop: String
    ): CamResponse {
        // Start and stop times go first, and the switch is sent last. Only that final response is
        // returned, and toggle true sends "0".
        cameraApi.setting(mapOf("TargetRecordingTimeStartHHMM" to timeStart)).await()
        cameraApi.setting(mapOf("TargetRecordingTimeStopHHMM" to timeStop)).await()
        return cameraApi.setting(mapOf("TargetRecordingTime" to if (toggle) "0" else "1")).await()
    }

    // WIFI 设置
    suspend fun wifiSet(ssid: String, password: String): CamResponse {
        // The SSID response is ignored; the caller receives only the key's.
        cameraApi.setting(mapOf("ESSID" to ssid)).await()
        return cameraApi.setting(mapOf("WifiKey" to password)).await()
    }

    //通用设置 例如 NightMode 设置
    suspend fun setting(cmd: String, value: String): CamResponse {
        return cameraApi.setting(mapOf(cmd to value)).await()
    }

    //GPS设置
    suspend fun setGPS(cmd: String, value: String, longitudeValue: String, latitudeValue: String): CamResponse {
        // For "1" the position follows as latitude_longitude. For example, latitude "22.5" and
        // longitude "113.9" give "22.5_113.9".
        if (!value.equals("1")) {
            return cameraApi.setting(mapOf(cmd to value)).await()
        } else {
            cameraApi.setting(mapOf(cmd to value)).await()
            return cameraApi.setting(mapOf("SetGPS_Info" to "${latitudeValue}_${longitudeValue}")).await()
        }
    }

    suspend fun syncTime(): CamResponse {
        // The format uses the default time zone.
        val dateStr = SimpleDateFormat("yyyyMMddHHmm").format(System.currentTimeMillis())
        // "yyyyMMddHHmm" yields 12 characters, and dropping the first two removes the century to
        // leave the 10-character yyMMddHHmm that the command expects.
        val fmtStr = dateStr.substring(2)
        return setting("TimeDateYYMMDDhhmm", fmtStr)
    }

    /**
     * Preference Set methods ends
     */


    //获取设置列表
    @Throws(IOException::class)
    suspend fun getAllSettings(): List<Menu> {
        // This path always fetches a fresh dictionary and neither reads nor fills cacheDicJson. An
        // IOException from any request propagates.
        val dicJson = cameraApi.getSetupJson("GetDicJson").await().string()
        val menuList = cameraApi.getMenuList().await()
        val allSettingsJson =
            cameraApi.getSetupJson("GetAllSettingsList").await().string()
        return withContext(Dispatchers.IO) {
            buildAllSettings(menuList, dicJson, allSettingsJson)
        }
    }

    suspend fun getPreferences(): List<Preference> {
        val translateJson = if (cacheDicJson.isEmpty()) {
            cameraApi.getSetupJson("GetDicJson").await().string().apply {
                cacheDicJson = this
            }
        } else {
            cacheDicJson
        }
        val menuJson = if (menuCacheJson.isEmpty()) {
            cameraApi.getSetupJson("GetMenuJson").await().string().apply {
                menuCacheJson = this
            }
        } else {
            menuCacheJson
        }
        // Current values and GPS info are fetched on every call, while the dictionary and menu
        // come from the caches once they are filled.
        val currentValueJson = cameraApi.getSetupJson("GetAllSettingsList").await().string()
        val currentGPSValueJson = cameraApi.getSetupJson("GetGPS_Info").await().string()
        return withContext(Dispatchers.IO) {
            val values = PreferenceCurrentValues(currentValueJson)
            val translate = PreferenceTranslate(translateJson)
            PreferenceBuilder(menuJson, values, translate, currentGPSValueJson).build()
        }
    }

    /**
     * features enable
     */
    suspend fun checkFeaturesEnable(): FeaturesEnable {
        try {
            // On success this leaves the camera in SETUP mode; callers restore preview with
            // checkPreviewEnable or setMode.
            val smResult = setMode(CameraMode.SETUP)
            if (!smResult.success) return featuresEnable
           val menuJson = cameraApi.getSetupJson("GetMenuJson").await().string().apply {
                menuCacheJson = this
            }
            val jsonObject = JSONObject(menuJson)
            // If "App Layout" is missing, the previous featuresEnable is kept. Within it, a
            // missing button object counts as disabled.
            jsonObject.optJSONObject("App Layout")?.run {
                featuresEnable = FeaturesEnable().apply {
                    nightMode = optJSONObject("Night Vision Button on Preview Mode").run {
                        this != null && optInt("Enabled") == 1
                    }
                    remoteImagePrint = optJSONObject("Camera Photo Print Output Button").run {
                        this != null && optInt("Enabled") == 1
                    }
                    localImagePrint = optJSONObject("Local Photo Print Output Button").run {
                        this != null && optInt("Enabled") == 1
                    }
                }
            }
        } catch (e: Exception) {
        }
        return featuresEnable
    }

    // the files of the page chosen by getMediaList
    private suspend fun loadMediaList(): List<AlbumItem> = cameraApi.getFileList().await().files

    private fun deleteMediaItems(list: List<AlbumItem>) {
        // Deletions run one at a time in list order, and an exception stops the items that remain.
        list.forEach { cameraApi.deleteFile(it.fid).execute() }
    }

    private fun buildAllSettings(menuList: MenuList, dicJson: String, valuesJson: String): List<Menu> {
        val translate = PreferenceTranslate(dicJson)
        val values = PreferenceCurrentValues(valuesJson)
        // Each menu entry becomes a Menu with its translated caption, its translated option
        // captions and the current value looked up by its cmd.
        return menuList.menus.map { item ->
            val cmd = item.cmd ?: ""
            Menu(
                cmd,
                translate.getTranslateById(item.transIdx, item.caption ?: ""),
                item.items.orEmpty().map { translate.getTranslateById(it.transIdx, it.caption ?: "") },
                values.getCurrentValue(cmd)
            )
        }
    }
}
