/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package com.renvofen.jlcam

import android.util.Log

object MLog {
    private const val TAG_NAME = "MLog"

    fun d(msg: String) {
        Log.d(TAG_NAME, msg)
    }
}
