package com.renvofen.jlcam.ui.camera.settings.preferences

/** Formats the camera's SD card (Format=1) once confirmed. */
class FormatPreference(hint: String, summary: String) : ConfirmPreference(hint, summary)
