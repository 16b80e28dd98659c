/*
 * Reads the monitor's FTMS notifications from its loopback socket. Every message, either way, is
 * a little-endian u16 length followed by that many bytes. subscribe asks for Indoor Bike Data by
 * sending the characteristic's 16-byte id; next returns one whole notification, which starts with
 * that id. Reads take exactly the bytes of one message, never more.
 */
package com.elteren.nordic.shell

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

internal class Ftms(private val input: InputStream, private val output: OutputStream) {
    fun subscribe() {
        output.write(byteArrayOf(BIKE.size.toByte(), 0) + BIKE)
        output.flush()
    }

    fun next(): ByteArray {
        val header = exactly(2)
        val length = (header[0].toInt() and 0xFF) or (header[1].toInt() and 0xFF shl 8)
        check(length in BIKE.size + 2..MAX_MESSAGE) { "Bad message length" }
        return exactly(length).also { check(it.matches(0, BIKE)) { "Not Indoor Bike Data" } }
    }

    private fun exactly(count: Int): ByteArray {
        val bytes = ByteArray(count)
        var read = 0
        while (read < count) {
            val n = input.read(bytes, read, count - read)
            if (n < 0) throw EOFException()
            read += n
        }
        return bytes
    }

    private companion object {
        const val MAX_MESSAGE = 256
    }
}
