package com.renvofen.jlcam.ui.camera.settings.preferences

/** Resets the camera's settings (Reset=1) once confirmed; the list is reloaded after it. */
class ResetPreference(hint: String, summary: String) : ConfirmPreference(hint, summary)
