package com.renvofen.jlcam

import android.graphics.Paint
import android.view.Surface
import android.view.SurfaceHolder

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MJPEGPlayer{
    private val threadPool = Executors.newFixedThreadPool(1)
    private var displayFuture: Future<*>? = null
    var source:String? = null

    private var readyPlay = false
    var surface: Surface? = null
    /**
     * The pool has one thread, so a second submitted display loop waits until the running one
     * returns.
     */
    private fun workDisplayThread(){
        displayFuture = threadPool.submit { display() }
    }

    fun release(){
        displayFuture?.cancel(true)
        threadPool.shutdownNow()
    }

    private val callback = object:SurfaceHolder.Callback{
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Clearing readyPlay ends the display loop, and nulling surface also ends it, since
            // the loop rechecks both every frame. The lock waits for a frame being drawn.
            stop()
            synchronized(this@MJPEGPlayer) {
                surface?.release()
                surface = null
            }
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            surface = holder.surface
            // play() may run before the surface exists; the loop starts here once it does.
            if(readyPlay) workDisplayThread()
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
        }

    }

    fun setDisplay(holder: SurfaceHolder){
        holder.addCallback(callback)
    }

    fun play(){
        readyPlay = true
        if(surface!=null) workDisplayThread()
    }

    fun stop(){
        readyPlay = false
        displayFuture?.cancel(true)
    }

    private fun display(){
        if(source.isNullOrEmpty()) return
        val mjpegStream = try{
            MjpegStream(
                BufferedInputStream(
                    (URL(source).openConnection() as HttpURLConnection).inputStream
                )
            )
        }catch (e: Exception){
            println("播放失败：$e")
            return
        }
        // Draw frames onto the surface until playback stops or the surface goes away. However the
        // loop ends, the stream and its connection are closed.
        mjpegStream.use {
            while(readyPlay){
                // Read before taking the lock, so a stalled stream never holds up surfaceDestroyed.
                var bitmap = mjpegStream.readMjpegFrame()
                synchronized(this) {
                    // Checked under the lock that surfaceDestroyed takes to release the surface.
                    val surface = surface ?: return
                    var canvas = surface.lockCanvas(null)
                    if(bitmap!=null){
                        canvas.drawBitmap(bitmap,0f,0f, Paint())
                    }
                    // This runs even when no frame was decoded, so the canvas is always unlocked.
                    surface.unlockCanvasAndPost(canvas)
                }
            }
        }
    }
}
