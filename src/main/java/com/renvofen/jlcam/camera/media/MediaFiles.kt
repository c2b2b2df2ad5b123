package com.renvofen.jlcam.camera.media

import com.google.gson.annotations.SerializedName
import com.renvofen.jlcam.camera.AlbumItem

// one page of Storage?GetFilePage=N&type=...
data class MediaFiles(@SerializedName("files") val files: List<AlbumItem> = emptyList())
