/*
 * Describes the camera's HTTP commands as a Retrofit interface, with one shared client built in
 * the companion. Most calls return a coroutine Deferred that callers await. deleteFile instead
 * returns a plain Call, which does nothing until it is executed or enqueued. Replies pass through
 * a lenient Gson converter, or arrive as a raw ResponseBody where the caller parses them itself.
 * Because the dispatcher allows a single request at a time, calls queue behind one another. A slow
 * upload or download therefore delays every other command until it finishes or hits the 30 s
 * timeout.
 */
package com.renvofen.jlcam.camera

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renvofen.jlcam.camera.media.MediaFileSize
import com.renvofen.jlcam.camera.media.MediaFiles
import com.renvofen.jlcam.camera.media.MediaListParser
import com.renvofen.jlcam.camera.settings.parser.MenuList

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Deferred

import okhttp3.Dispatcher
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.QueryName
import retrofit2.http.Url

/**
 * data access of camera's Http protocol.
 */
interface CameraApi {

  /**
   * Each map entry is added as key=value after Setup.
   */
  @GET("Setup")
  fun setting(@QueryMap map: Map<String, String>): Deferred<CamResponse>

  @GET("Setup?GetBatteryStatus")
  fun getBatteryStatus(): Deferred<BatteryStatus>

  @GET("SetMode")
  fun setMode(@QueryName mode: String): Deferred<CamResponse>

  @GET("Setup")
  fun action(@Query("Shutter") start: Int): Deferred<CamResponse>

  @GET("Storage?GetFileList")
  fun getFileList(): Deferred<MediaListParser>

  @GET("Setup?GetMenuJson")
  fun getMenuList(): Deferred<MenuList>

  /**
   * The raw body is returned, so the caller must decode it.
   */
  @GET("Setup")
  fun getSetupJson(@QueryName param: String): Deferred<ResponseBody>

  /**
   * The same endpoint is mapped onto two reply types, so each caller picks the fields it needs.
   */
  @GET("Storage?GetDirFileInfo")
  fun getMediaFileSize(): Deferred<MediaFileSize>

  @GET("Storage?GetDirFileInfo")
  fun getNumberOfFiles(): Deferred<NumberOfFiles>

  @GET("Storage")
  fun getMediaList(@Query("GetFilePage") page: Int): Deferred<ResponseBody>

  /**
   * The param is appended as a bare name after the fixed query, giving Setup?SetGpsInfo&<param>.
   */
  @GET("Setup?SetGpsInfo")
  fun setGpsInfo(@QueryName param: String): Deferred<CamResponse>

  @GET("Storage")
  fun deleteFile(@Query("Delete") fid: String): Call<CamResponse>

  @GET("Storage")
  fun getMediaFiles(@Query("GetFilePage") page: Int,
                    @Query("type") type: String): Deferred<MediaFiles>

  @GET("Misc?PowerOff")
  fun powerOff(): Deferred<CamResponse>

  @GET("Storage")
  fun imagePrint(@Query("PrintUploadImage") chksum: Int, @Query("Width") w: Int, @Query("Height") h: Int,
                 @Query("Type") type: Int): Deferred<CamResponse>

  @GET("Storage")
  fun imagePrint(@Query("PrintCameraImage") fid: String): Deferred<CamResponse>

  @GET("Misc?GetSD_Info")
  fun getSDCardInfo(): Deferred<SDCardInfo> //camera request to check SD card reserve

  @GET
  fun execute(@Url url: String): Deferred<CamResponse>

  /**
   * Sends a multipart form, while upload2 posts the given body as it is.
   */
  @Multipart
  @POST("upload.html")
  fun upload(@Part data: MultipartBody.Part?): Deferred<ResponseBody>

  @POST("upload.html")
  fun upload2(@Body data: RequestBody?): Deferred<ResponseBody>

  companion object {
    // the camera's address: the Java system property camera.ip, 192.168.1.8 by default
    val IP: String = System.getProperty("camera.ip", "192.168.1.8")
    // The trailing slash is required, because Retrofit rejects a base URL whose path does not end
    // in "/".
    val HOST = "http://$IP/"
    val THUMB = HOST + "Storage?GetFileThumb="
    val DOWNLOAD = HOST + "Storage?Download="
    // The stream uses port 8221 and carries no trailing slash.
    val VIDEO_STREAM_URL = "http://$IP:8221"
    val PREVIEW_FRAME = HOST + "Setup?GetPreviewFrame"
    const val MEDIA_TYPE_PHOTO = 1
    const val MEDIA_TYPE_VIDEO = 2
    val PREPAREVIDEOSTREAM_STEP = HOST + "SetMode?Camera"
    val PREPAREVIDEOSTREAM_STEP2 = HOST + "Camera?Stream=1"

    // The instance is built on the first access to the companion and reused by every caller.
    private val instance: CameraApi = Retrofit.Builder()
      .addCallAdapterFactory(CoroutineCallAdapterFactory())
      .addConverterFactory(LenientGsonConverterFactory.create())
      .baseUrl(HOST)
      .client(
        OkHttpClient()
          .newBuilder()
          .writeTimeout(30, TimeUnit.SECONDS)
          .dispatcher(
            // the camera handles one request at a time
            Dispatcher().apply {
              maxRequests = 1
            }
          )
          .readTimeout(30, TimeUnit.SECONDS)
          .build()
      )
      .build()
      .create(CameraApi::class.java)

    fun getThumbUrl(fid: String): String {
      return THUMB + fid
    }

    fun getDownloadUrl(fid: String): String {
      return DOWNLOAD + fid
    }

    fun getInstance(): CameraApi {
      return instance
    }

    // Only type 2 counts as video, so 1, 0 and any unknown value are treated as non-video.
    fun isVideo(type: Int): Boolean {
      return type == MEDIA_TYPE_VIDEO
    }
  }
}
