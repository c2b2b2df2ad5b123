package com.renvofen.jlcam.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.FileInputStream
import java.io.InputStream

/**
 * Plays the camera's MJPEG AVI files: each video frame is a JPEG, shown at the file's frame rate.
 */
class AVIPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var thread: Thread? = null
    private var frame: Bitmap? = null
    private val dst = Rect()

    fun setDataSource(path: String) {
        release()
        thread = Thread({ play(path) }, "AVIPlayer").apply { start() }
    }

    fun release() {
        thread?.interrupt()
        thread = null
    }

    private fun play(path: String) {
        val self = Thread.currentThread()
        try {
            AviFrameReader(BufferedInputStream(FileInputStream(path))).use { reader ->
                var next = System.nanoTime()
                while (!self.isInterrupted) {
                    val jpeg = reader.nextFrame() ?: break
                    val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: continue
                    mainHandler.post {
                        if (thread === self) {
                            frame = bitmap
                            invalidate()
                        }
                    }
                    next += reader.microSecPerFrame * 1000L
                    val wait = (next - System.nanoTime()) / 1_000_000L
                    if (wait > 0) Thread.sleep(wait)
                }
            }
        } catch (e: InterruptedException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = frame ?: return
        // fit the frame inside the view, centred, keeping its aspect ratio
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val w = (bitmap.width * scale).toInt()
        val h = (bitmap.height * scale).toInt()
        dst.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        canvas.drawBitmap(bitmap, null, dst, null)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }
}

/**
 * Walks an AVI file's RIFF chunks: reads the frame time from 'avih' and returns the payload of each
 * video chunk ('00dc', '01dc', ...), a JPEG in the camera's MJPEG files.
 */
class AviFrameReader(input: InputStream) : Closeable {

    private val input = DataInputStream(input)

    /** From the main header (avih); 40000 (25 fps) until it is read. */
    var microSecPerFrame = 40_000
        private set

    /** The next video frame, or null at the end of the file (or of a file cut short). */
    fun nextFrame(): ByteArray? {
        try {
            while (true) {
                val id = fourCC()
                val size = int32()
                when {
                    // containers: step into them (their type follows the size)
                    id == "RIFF" || id == "LIST" -> fourCC()
                    id == "avih" -> {
                        val us = int32()
                        if (us > 0) microSecPerFrame = us
                        skip(size - 4L + (size and 1))
                    }
                    id.endsWith("dc") -> {
                        val data = ByteArray(size)
                        input.readFully(data)
                        skip((size and 1).toLong())
                        return data
                    }
                    else -> skip(size.toLong() + (size and 1))
                }
            }
        } catch (e: EOFException) {
            return null
        }
    }

    private fun fourCC(): String {
        val b = ByteArray(4)
        input.readFully(b)
        return String(b, Charsets.US_ASCII)
    }

    // RIFF sizes are little-endian; DataInputStream reads big-endian.
    private fun int32(): Int = Integer.reverseBytes(input.readInt())

    private fun skip(n: Long) {
        var left = n
        while (left > 0) {
            val s = input.skip(left)
            if (s <= 0) {
                if (input.read() < 0) throw EOFException()
                left--
            } else left -= s
        }
    }

    override fun close() = input.close()
}
