/*
 * Battery level read by Gson from "Level"; -1 when that field is missing.
 */
package com.renvofen.jlcam.camera

import com.google.gson.annotations.SerializedName

data class BatteryStatus(@SerializedName("Level") val level: Int = -1)
