/*
 * Forwards to Log.e and Log.i only while enable is true; as set, nothing is logged.
 */
package m.mifan.codex

import android.util.Log

object LogEx {
    private const val TAG_NAME = "LogEx"
    private val enable = false
    fun e(text: String, tag: String = TAG_NAME) {
        if (enable) Log.e(tag, text)
    }

    fun i(text: String, tag: String = TAG_NAME) {
        if (enable) Log.i(tag, text)
    }
}
