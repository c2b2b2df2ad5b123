package com.renvofen.jlcam

import android.app.Application
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records an uncaught exception (log and a file under files/crash) and then hands it on to the
 * handler that was in place before attach.
 */
class CachException : Thread.UncaughtExceptionHandler {
    private var application: Application? = null
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun attach(application: Application) {
        this.application = application
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("CachException", "uncaught in ${thread.name}", throwable)
        try {
            val dir = File(application!!.filesDir, "crash").apply { mkdirs() }
            val name = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            PrintWriter(File(dir, "crash-$name.txt")).use { throwable.printStackTrace(it) }
        } catch (e: Exception) {
            Log.e("CachException", "could not record the crash", e)
        }
        previous?.uncaughtException(thread, throwable)
    }
}
