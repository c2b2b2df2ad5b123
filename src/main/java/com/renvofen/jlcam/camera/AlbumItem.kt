/*
 * Holds one media entry read by Gson from the camera's file list and serves it both to the album
 * grid and to the preview screen. Once downloaded is set, the preview methods switch from the
 * camera URLs to the local filePath. Two items count as equal when their fid values match,
 * whatever their other fields hold.
 */
package com.renvofen.jlcam.camera

import android.content.Context
import android.net.Uri
import android.text.format.Formatter

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.ui.camera.album.AlbumItemView
import com.renvofen.jlcam.ui.media.PreviewItem

class AlbumItem : AlbumItemView.ItemData, PreviewItem {

  var itemPosition: Int = 0
  var downloaded: Boolean = false
  var coverUrl = ""
  var fileUrl = ""
  var filePath: String = ""
  var fileMediaUri: Uri? = null
  @SerializedName("dt")
  var modifiyTime: Long = 0
  var select: Boolean = false
  /**
   * The getter adds the time in front of the stored name: with modifiyTime 1700 and stored "A.JPG"
   * it returns "_1700_A.JPG". The bare stored name cannot be read back through this property.
   */
  @SerializedName("n")
  var fileName: String = ""
    get() = "_$modifiyTime" + "_$field"


  @SerializedName("s")
  var size: Long = 0
  @SerializedName("t")
  var type: Int = 0
  @SerializedName("fid")
  var fid: String = ""

  /**
   * Only fid is compared, so a downloaded copy and a fresh entry with the same fid count as one
   * item in sets and lists.
   */
  override fun equals(other: Any?): Boolean {
    if (other is AlbumItem) return fid == other.fid else return false
  }

  override fun hashCode(): Int {
    // From fid alone, as equals is: equal items hash alike whatever their download or selection.
    return fid.hashCode()
  }

  /**
   * After download both the cover and the full preview come from the same local file.
   */
  override fun getPreviewCoverUrl(): String {
    if (downloaded) return filePath
    return coverUrl
  }

  override fun getPath(): String? {
    return filePath
  }

  override fun getPreviewUrl(): String {
    if (downloaded) return filePath
    return fileUrl
  }

  override fun isPreviewVideo(): Boolean {
    return CameraApi.isVideo(type)
  }

  /**
   * Unlike getPreviewCoverUrl, this returns the camera thumbnail even after the item is
   * downloaded.
   */
  override fun getImage(): String {
    return coverUrl
  }


  override fun isChecked(): Boolean {
    return select
  }

  /**
   * The size is in bytes and is formatted with the context's locale units.
   */
  override fun getSizeText(context: Context): String {
    return Formatter.formatFileSize(context, size)
  }

  override fun isDownload(): Boolean {
    return downloaded
  }

  override fun getFileUri(): Uri? {
    return fileMediaUri
  }
}
