/*
 * Turns a JSON menu description into a flat list of Preference objects for the camera settings
 * screen. build reads the "Menu Description" → "Menu" array and hands each entry to newPreference.
 * newPreference reads the entry's "get cmd" and picks a Preference subtype by that command. It
 * fills state from the current-value delegate and labels from the translate delegate, and every
 * result passes through wrapper, which stamps the title and uses the command as key. Nested
 * screens recurse through newPreference, and the separate GPS JSON string only feeds the GPS
 * entry.
 */
package com.renvofen.jlcam.ui.camera.settings.preferences

import org.json.JSONObject

class PreferenceBuilder(private val json: String, private val currentValueDelegate: PreferenceCurrentValues, private val translateDelegate: PreferenceTranslate, private val gpsJson: String) {
    private fun formatJson(json: String): String {
        val index = json.lastIndexOf("}")
        return if (index == -1) {
            json
        } else {
            json.substring(0, index + 1)
        }
    }

    fun build(): List<Preference> {
        val list = mutableListOf<Preference>()
        // JSONObject throws on malformed input and build does not catch it; a missing "Menu
        // Description" or "Menu" yields an empty list, and non-object array entries are skipped.
        val des = JSONObject(json)
        val description = des.optJSONObject("Menu Description")
        val array = description?.optJSONArray("Menu")
        if (array != null) {
            for (i in 0 until array.length()) {
                val preferenceObj = array.optJSONObject(i)
                if (preferenceObj != null) {
                    val preference = newPreference(preferenceObj)
                    list.add(preference)
                }
            }
        }
        return list
    }

    /**
     * Takes the SSID from the first child of the WiFi entry and the password from the second; the
     * title is always "WIFI" and the SSID command becomes the key.
     */
    private fun newWifiPreference(ssidObj: JSONObject, passwordObj: JSONObject): Preference {
        val ssidCmd = ssidObj.optString("get cmd") ?: ""
        val passwordCmd = passwordObj.optString("get cmd") ?: ""
        val ssidMinLength = ssidObj.optInt("min length")
        val passwordMinLength = passwordObj.optInt("min length")
        val ssidMaxLength = ssidObj.optInt("max length")
        val passwordMaxLength = passwordObj.optInt("max length")
        // Fixed start and end default to -1 only when the key is absent, so an explicit 0 stays
        // distinguishable from "not given".
        val ssidFixedStart = if (ssidObj.has("fixed start")) ssidObj.optInt("fixed start") else -1
        val ssidFixedEnd = if (ssidObj.has("fixed end")) ssidObj.optInt("fixed end") else -1
        val wifiPreference = WifiPreference(getCurrentValue(ssidCmd), getCurrentValue(passwordCmd),ssidMinLength,ssidMaxLength,passwordMinLength,passwordMaxLength,ssidFixedStart,ssidFixedEnd)
        return wrapper(wifiPreference,"WIFI",ssidCmd)
    }

    /**
     * Builds one preference from a menu entry; the shared items array is computed first and then
     * reused or ignored depending on which branch of the command switch matches.
     */
    private fun newPreference(preferenceObj: JSONObject): Preference {
        val title = getText(preferenceObj)
        val cmd = preferenceObj.optString("get cmd") ?: ""
        val array = preferenceObj.optJSONArray("item")
        val items = array?.let { json ->
            Array(json.length()) { index ->
                val item = json.optJSONObject(index)
                val name = getText(item)
                // Each entry's value is its position as a string, so the third item gets value
                // "2"; name is the numbered, translated caption, and caption is the raw "Caption"
                // text.
                val entry = index.toString()
                val caption = item.optString("Caption") ?: ""
                Entry(name,entry,caption)
            }
        } ?: arrayOf()
        val preference: Preference = when (cmd) {
            "StringVersion", "FW Version" -> {
                Preference().apply {
                    summary = getCurrentValue(cmd)
                }
            }
            "TimeDateYYMMDDhhmm" -> {
                Preference()
            }
            "SerialNoEn","PasswordProtectionMode" -> {
                // The on/off state comes from the entry's own command, while the editable text
                // comes from a companion command: SerialNoSet for SerialNoEn, Password otherwise.
                val cmdSub = if (cmd == "SerialNoEn") "SerialNoSet" else "Password"
                // items.first() and items.last() need a non-empty item array; with a single item,
                // on and off share the same name.
                EditValuePreference(hint = getHint(array?.optJSONObject(0)), on = items.first().name, off = items.last().name,checked = getBooleanCurrentValue(cmd),value = getCurrentValue(cmdSub))
            }
            "nocmd_time_and_date" -> {
                //跳过第1个，其余作为时间日期
                ScreenPreference(array?.let { json ->
                    val items=  Array(json.length()) { index->
                        val item = json.optJSONObject(index)
                        newPreference(item)
                    }
                    // Builds every child recursively and then drops index 0, so a three-child
                    // array yields a screen with children 1 and 2.
                    items.copyOfRange(1,json.length())
                }?: arrayOf())
            }
            "TargetRecordingTime" -> {
                val obj = array.optJSONObject(0)
                // The on and off time commands and titles come from "data description 2" and "data
                // description 3" of the first item; the switch state itself uses the entry
                // command.
                val onCmd = obj?.let { it.optJSONObject("data description 2").optString("get cmd") ?: "" } ?: ""
                val onTitle = obj?.let { getText(it.optJSONObject("data description 2")) } ?: ""
                val offCmd = obj?.let { it.optJSONObject("data description 3").optString("get cmd") ?: "" } ?: ""
                val offTitle = obj?.let { getText(it.optJSONObject("data description 3")) } ?: ""
                PeriodPreference(items.first().name,items.last().name,getBooleanCurrentValue(cmd),onTitle, offTitle,formatTime(getCurrentValue(onCmd)),formatTime(getCurrentValue(offCmd)))
            }
            "TimeLapseMode" -> {
                // A non-numeric or empty current value gives period 0.
                val period = getCurrentValue(cmd).toIntOrNull()?:0
                val time = formatTime(getCurrentValue("TimeLapseHHMMSS"))
                // Time format is taken from the first item, then the second, and defaults to 1
                // (HHMMSS) if neither declares one; min and max are then read from both items in
                // that format.
                val timeValueType = array.optJSONObject(0).findTimeValueType().let {
                       if (it == -1) {
                           array.optJSONObject(1).findTimeValueType()
                       }else{
                           it
                       }
                    }.let {
                        if (it == -1) {
                            1
                        }else{
                            it
                        }
                    }
                val min1 = array.optJSONObject(0)?.findMaxAndMinTimeValue(timeValueType,false)?:""
                val min2 = array.optJSONObject(1)?.findMaxAndMinTimeValue(timeValueType,false)?:""
                val max1 = array.optJSONObject(0)?.findMaxAndMinTimeValue(timeValueType,true)?:""
                val max2 = array.optJSONObject(1)?.findMaxAndMinTimeValue(timeValueType,true)?:""
                // Up to three items are used; any missing one becomes an empty name and caption.
                val entry1 = items.getOrNull(0)?.name ?: ""
                val entry1Time = items.getOrNull(0)?.caption ?: ""
                val entry2 = items.getOrNull(1)?.name ?: ""
                val entry2Time = items.getOrNull(1)?.caption ?: ""
                val lastEntry = items.getOrNull(2)?.name ?: ""
                val lastEntryTime = items.getOrNull(2)?.caption ?: ""
                TimeLapsePreference(entry1, entry1Time, entry2, entry2Time, lastEntry, lastEntryTime, period, time, min1, min2, max1, max2,timeValueType)
            }
            "SideMotionSensors", "BeepSound", "AudioRecording", "EndlessCapture" -> {
                SwitchPreference(on = items.first().name, off = items.last().name, checked = getBooleanCurrentValue(cmd))
            }
            "nocmd_wifi_settings" -> {
                // The WiFi entry needs at least two children; otherwise a plain Preference is
                // shown.
                if (array != null && array.length() >= 2) {
                    newWifiPreference(array.optJSONObject(0),array.optJSONObject(1))
                }else{
                    Preference()
                }
            }
            "GPS_En" -> {
                try {
                    val obj = JSONObject(gpsJson)
                    val longitude = obj.optString("Longitude")
                    val latitude = obj.optString("Latitude")
                    // Position is "latitude_longitude", e.g. latitude "22.5" and longitude "113.9"
                    // give "22.5_113.9"; an empty longitude means no position, and unparsable GPS
                    // JSON falls back to empty fields.
                    val position = if (longitude == "") "" else "${latitude}_${longitude}"
                    GPSPreference(longitude,latitude,getCurrentValue(cmd),position)
                }catch (e:Exception){
                    GPSPreference("","",getCurrentValue(cmd),"")
                }
            }
            "Remain Size" ->{
                Preference().apply {
                    summary = getRemainSize(getCurrentValue(cmd))
                }
            }
            "Reset" -> {
                // Keeps the text after the first colon and strips literal backslash-n sequences,
                // so "Reset:Restore\\ndefaults" becomes "Restoredefaults".
                val title = getHint(preferenceObj).substringAfter(":").replace("\\n", "")
                val summary  = findHint(preferenceObj).substringAfter(":").replace("\\n", "")
                ResetPreference(title,summary)
            }
            "Format" -> {
                val title = getHint(preferenceObj).substringAfter(":").replace("\\n", "")
                val summary  = findHint(preferenceObj).substringAfter(":").replace("\\n", "")
               FormatPreference(title,summary)
            }
            else -> {
                // Any unrecognised command becomes a list of the index-valued items with the raw
                // current value.
                ListPreference(items, getCurrentValue(cmd))
            }
        }
        return wrapper(preference,title,cmd)
    }

    /**
     * The current value is itself JSON; "NumString" wins, otherwise the translated caption is
     * used, and unparsable input gives "".
     */
    private fun getRemainSize(size: String): String {
        return try {
            val sizeObj = JSONObject(size)
            if (sizeObj.has("NumString")) {
                sizeObj.optString("NumString")
            }else{
                getText(sizeObj)
            }
        }catch (e:Exception){
            ""
        }
    }

    /**
     * Inserts a colon after every second character except the last: "123456" has count 5, so
     * indices 1 and 3 get colons, giving "12:34:56"; "1234" gives "12:34" and an empty string
     * stays "".
     */
    private fun formatTime(time: String?): String {
        if (time == null) return ""
        val count = time.length - 1
        return time.toCharArray().mapIndexed { index,char ->
            if (index < count && ((index + 1) % 2 == 0)) "$char:" else "$char"
        }.joinToString("")
    }

    // 1: HHMMSS, 2: HHMM, 3: MMSS, -1: unknown
    private fun JSONObject?.findTimeValueType(): Int {
        if (this == null) {
            return -1
        }
        // A "maxHHMMSS" key wins outright; otherwise max keys are checked before min keys, each in
        // the order HHMM, MMSS.
        if (!this.has("maxHHMMSS")){
            if (this.has("maxHHMM")){
                return 2
            }
            if (this.has("maxMMSS")){
                return 3
            }
            if (this.has("minHHMMSS")){
                return 1
            }
            if (this.has("minHHMM")){
                return 2
            }
            if (this.has("minMMSS")){
                return 3
            }
            return -1
        }else{
            return 1
        }
    }

    /**
     * optString returns "" for absent keys, and an unknown type also gives "".
     */
    private fun JSONObject.findMaxAndMinTimeValue(type: Int,isMax:Boolean): String {
        return when(type){
            1 ->{
                if(isMax){
                    this.optString("maxHHMMSS")
                }else{
                    this.optString("minHHMMSS")
                }
            }
            2 ->{
                if(isMax){
                    this.optString("maxHHMM")
                }else{
                    this.optString("minHHMM")
                }
            }
            3 ->{
                if(isMax){
                    this.optString("maxMMSS")
                }else{
                    this.optString("minMMSS")
                }
            }
            else -> ""
        }
    }

    /**
     * Translated text of the "Top hint" object, or "" when either the entry or the hint is absent.
     */
    private fun getHint(json: JSONObject?): String {
        val hint = json?.optJSONObject("Top hint")?.let {
            getText(it)
        }?:""
        return hint
    }

    /**
     * Uses "Top hint" if present, otherwise "Data description 1" of the first item, and returns ""
     * when neither exists.
     */
    private fun findHint(json: JSONObject?):String{
        if (json == null){
            return ""
        }
        println("===findHint:${json.toString()}")
        return with(json){
            when{
                has("Top hint") -> {
                    this.optJSONObject("Top hint")
                }
                has("item") ->{
                    val array = this.optJSONArray("item")
                    array?.optJSONObject(0)?.optJSONObject("Data description 1")
                }
                else -> null
            }
        }?.let { json ->
            getText(json)
        }?:""
    }

    /**
     * Mutates and returns the same instance, so callers may chain or ignore the result.
     */
    private fun wrapper(preference: Preference,title: String,key:String):Preference{
        return preference.apply {
            this.key = key
            this.title = title
        }
    }

    private fun getCurrentValue(key: String): String {
        return currentValueDelegate.getCurrentValue(key)
    }

    private fun getBooleanCurrentValue(key: String): Boolean {
        val value = currentValueDelegate.getCurrentValue(key)
        // Only "0" counts as checked; any other value, including an empty one, is unchecked.
        return value == "0"
    }

    /**
     * The "Number" text is prepended directly, e.g. "1." plus a translated caption; a missing
     * "Caption Trans Idx" reads as 0.
     */
    private fun getText(json: JSONObject): String {
        val numPrefix = if (json.has("Number")) json.optString("Number") else ""
        val name = json.optString("Caption")
        val id = json.optInt("Caption Trans Idx")
        return numPrefix + (getTranslateText(name ?: "", id))
    }

    /**
     * Passes both the index and the raw caption to the translate delegate, which decides the
     * returned text.
     */
    private fun getTranslateText(text: String, id: Int): String {
        return translateDelegate.getTranslateById(id, text)
    }


}
