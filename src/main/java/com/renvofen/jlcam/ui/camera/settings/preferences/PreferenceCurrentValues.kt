package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject

/**
 * The camera's current setting values (Setup?GetAllSettingsList): one JSON object keyed by each
 * setting's get cmd, e.g. {"VideoResolution":"1","ESSID":"CAM","Remain Size":{"NumString":"3.2GB"}}.
 * A value that is itself an object is handed on as its JSON text.
 */
class PreferenceCurrentValues(json: String) {
    private val values = JSONObject(json)

    /** The value of key as text, or "" when the camera has no such setting. */
    fun getCurrentValue(key: String): String = values.optString(key)
}
