/*
 * Builds small RIFF AVI files in memory and feeds them to AviFrameReader. Chunks are nested as the
 * format needs: a RIFF chunk holds LIST chunks, and a LIST chunk holds child chunks. The tests
 * check that frame chunks come back in order, that other chunks are skipped, and that reading ends
 * at the end of the file or at a frame cut short.
 */
package com.renvofen.jlcam.player

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AviFrameReaderTest {

    /**
     * Gives a little-endian 4-byte int, the byte order RIFF sizes use; for example, 7 becomes 07
     * 00 00 00.
     */
    private fun le(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()

    private fun chunk(id: String, data: ByteArray) = ByteArrayOutputStream().apply {
        write(id.toByteArray()); write(le(data.size)); write(data)
        // RIFF chunk data is padded to an even length, so a 7-byte frame takes 4 + 4 + 7 + 1 = 16
        // bytes.
        if (data.size % 2 == 1) write(0)
    }.toByteArray()

    /**
     * A LIST chunk's data is its four-character type followed by the child chunks joined together.
     */
    private fun list(type: String, vararg chunks: ByteArray) =
        chunk("LIST", type.toByteArray() + chunks.fold(ByteArray(0)) { a, b -> a + b })

    private val frame1 = byteArrayOf(-1, -40, 1, 2, 3, -1, -39) // odd size: padded
    private val frame2 = byteArrayOf(-1, -40, 4, 5, -1, -39)

    private fun avi(): ByteArray {
        // The first 4 bytes of avih hold the frame time the reader reports, and the other 52 bytes
        // are zero, 56 bytes in all.
        val avih = le(200_000) + ByteArray(52)
        val hdrl = list("hdrl", chunk("avih", avih), list("strl", chunk("strh", ByteArray(56)), chunk("strf", ByteArray(40))))
        // A 01wb chunk sits between the two frames, and frame2 is nested one list deeper inside
        // "rec ". The reader must skip the first and descend into the second.
        val movi = list("movi", chunk("00dc", frame1), chunk("01wb", ByteArray(5)), list("rec ", chunk("01dc", frame2)))
        return chunk("RIFF", "AVI ".toByteArray() + hdrl + chunk("JUNK", ByteArray(3)) + movi + chunk("idx1", ByteArray(32)))
    }

    @Test
    fun readsVideoFramesAndFrameTimeSkippingOtherChunks() {
        val reader = AviFrameReader(ByteArrayInputStream(avi()))
        assertArrayEquals(frame1, reader.nextFrame())
        // microSecPerFrame is checked once the reader has passed the header and returned a frame.
        assertEquals(200_000, reader.microSecPerFrame)
        assertArrayEquals(frame2, reader.nextFrame())
        // null marks the end after the last frame, and the idx1 chunk after movi yields no frame.
        assertNull(reader.nextFrame())
    }

    @Test
    fun fileCutShortEndsAtTheLastWholeFrame() {
        val bytes = avi()
        // The copy keeps the 8-byte header of the 01dc chunk and only 3 of frame2's 6 bytes.
        val cut = bytes.copyOf(bytes.indexOf2("01dc") + 8 + 3)
        val reader = AviFrameReader(ByteArrayInputStream(cut))
        assertArrayEquals(frame1, reader.nextFrame())
        assertNull(reader.nextFrame())
    }

    private fun ByteArray.indexOf2(s: String) =
        (0..size - 4).first { i -> s.indices.all { this[i + it] == s[it].code.toByte() } }
}
