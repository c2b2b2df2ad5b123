/*
 * Names the camera's five modes as string constants. StringDef lets lint check that a String
 * annotated with CameraModeType takes only one of them.
 */
package com.renvofen.jlcam.camera

import androidx.annotation.StringDef

class CameraMode {
  companion object {
    const val SETUP = "Setup"
    const val STORAGE = "Storage"
    const val VIDEO_CAPTURE = "VideoCapture"
    const val PHOTO_CAPTURE = "PhotoCapture"
    const val CAMERA = "Camera"

    @StringDef(SETUP, STORAGE, VIDEO_CAPTURE, PHOTO_CAPTURE, CAMERA)
    @Retention(AnnotationRetention.SOURCE)
    annotation class CameraModeType

    // the modes the camera shows its live picture in
    fun isMediaMode(mode: String) = mode == VIDEO_CAPTURE || mode == PHOTO_CAPTURE || mode == CAMERA
  }
}
