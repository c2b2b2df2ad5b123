package com.renvofen.jlcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream

/**
 * Reads an MJPEG byte stream frame by frame: a frame runs from a JPEG start marker (FF D8) to its
 * end marker (FF D9); bytes between frames (multipart headers, boundaries) are skipped.
 */
class MjpegStream(private val input: InputStream) : Closeable by input {
    private val frame = ByteArrayOutputStream()

    /**
     * The next frame, decoded; null when the stream ends before a frame is whole, or the frame
     * does not decode. A frame cut short by the next start marker is dropped for the new frame.
     */
    fun readMjpegFrame(): Bitmap? {
        var inFrame = false
        var last = -1
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (last == 0xFF && b == 0xD8) {
                frame.reset()
                frame.write(0xFF)
                inFrame = true
            }
            if (inFrame) {
                frame.write(b)
                if (last == 0xFF && b == 0xD9) {
                    return BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size())
                }
            }
            last = b
        }
    }
}
