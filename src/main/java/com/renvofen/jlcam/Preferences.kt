package com.renvofen.jlcam

import android.content.Context
import android.content.SharedPreferences

/** The app's shared preferences, opened once by AppContext. */
object Preferences {
    private lateinit var preferences: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
