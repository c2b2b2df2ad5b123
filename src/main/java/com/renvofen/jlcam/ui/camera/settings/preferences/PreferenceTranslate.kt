package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject

/**
 * The camera's dictionary (Setup?GetDicJson) in the camera's language: one JSON object mapping a
 * menu item's "Caption Trans Idx" (as text) to its caption, e.g. {"1":"Video Resolution"}.
 */
class PreferenceTranslate(json: String) {
    private val dictionary = JSONObject(json)

    /** The caption with index id; text when the dictionary has none. */
    fun getTranslateById(id: Int, text: String): String {
        val translated = dictionary.optString(id.toString())
        return if (translated.isEmpty()) text else translated
    }
}
