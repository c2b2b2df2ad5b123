package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.AlbumItem

// Storage?GetFileList: the files of the page last chosen with GetFilePage, and the count of all
data class MediaListParser(
  @SerializedName("Count") val count: Int = 0,
  @SerializedName("files") val files: List<AlbumItem> = emptyList()
)
