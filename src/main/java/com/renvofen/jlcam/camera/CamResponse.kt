package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

// the camera answers a command with {"Result":0} when it took it
data class CamResponse(@SerializedName("Result") val result: Int = -1) {
  val success: Boolean
    get() = result == 0
}
