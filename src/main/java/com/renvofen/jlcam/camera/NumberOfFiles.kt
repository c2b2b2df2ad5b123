package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

// Storage?GetDirFileInfo read as the count of all files
data class NumberOfFiles(@SerializedName("TotalCount") val total: Int = 0)
