/*
 * Computes a file's MD5 digest as a lowercase hex string, reading 1024 bytes at a time. Any
 * exception, such as a missing or unreadable file, yields an empty string, and the stream is
 * closed on every path.
 */
package m.mifan.codex

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest

fun File.md5(): String {
    var inputStream: InputStream? = null
    try {
        val digest = MessageDigest.getInstance("MD5")
        inputStream = FileInputStream(this)
        var readLen: Int
        val bytes = ByteArray(1024)
        readLen = inputStream.read(bytes)
        while (readLen > 0) {
            digest.update(bytes, 0, readLen)
            readLen = inputStream.read(bytes)
        }
        val digits = StringBuilder()
        for (item in digest.digest()) {
            val hex = (item.toInt() and 0xFF).toString(16)
            // Pads single-digit bytes: 0x0A becomes "a" and is written as "0a", so a successful
            // result has 32 characters.
            if (hex.length < 2) digits.append(0)
            digits.append(hex)
        }
        return digits.toString()
    } catch (e: Exception) {
    } finally {
        try {
            inputStream?.close()
        } catch (e: Exception) {
        }
    }
    return ""
}
