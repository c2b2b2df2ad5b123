package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName

// Storage?GetDirFileInfo: how many photos and videos the camera holds
data class MediaFileSize(
  @SerializedName("PhotoCount") val photoCount: Int = 0,
  @SerializedName("VideoCount") val videoCount: Int = 0
)
