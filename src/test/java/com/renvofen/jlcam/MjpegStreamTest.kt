/*
 * Feeds MjpegStream a multipart byte stream of JPEG frames, each 3 pixels high and told apart by
 * width. It checks that readMjpegFrame returns whole frames in order, skips a cut-short one, and
 * returns null when the stream ends inside a frame.
 */
package com.renvofen.jlcam

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MjpegStreamTest {

    /**
     * Encoded with ImageIO; the width is the frame's mark.
     */
    private fun jpeg(width: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    /**
     * Wraps one frame in its boundary, header and trailing CRLF.
     */
    private fun part(data: ByteArray) =
        "--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + data + "\r\n".toByteArray()

    @Test
    fun readsFrameByFrameDroppingCutShortFrames() {
        // The first half of a 6-wide JPEG's bytes.
        val cut = jpeg(6).let { it.copyOf(it.size / 2) }
        val stream = MjpegStream(ByteArrayInputStream(
            part(jpeg(4)) + part(jpeg(5)) + part(cut) + part(jpeg(8)) + part(cut)
        ))

        assertEquals(4, stream.readMjpegFrame()!!.width)
        assertEquals(5, stream.readMjpegFrame()!!.width)
        // the cut-short frame gives way to the next whole one
        assertEquals(8, stream.readMjpegFrame()!!.width)
        // the stream ends inside a frame
        assertNull(stream.readMjpegFrame())
    }
}
