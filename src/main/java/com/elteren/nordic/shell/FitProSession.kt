/*
 * Speaks the FitPro bike's packet protocol through register, which writes one packet and returns
 * the bike's 64-byte reply. A session starts with a handshake (first byte 0xFF) and then polls the
 * bike; every reading becomes a Frame of this session's epoch with a rising sequence number. A
 * reply that doesn't fit the protocol throws IllegalStateException, and observe otherwise runs
 * until register throws, so it never returns. Poll replies are little-endian: status (0 idle, 1 pedalling), cadence in
 * half rpm (u16), watts (s16), speed in 0.01 km/h (u16), resistance (u8) and distance in metres
 * (u32).
 */
package com.elteren.nordic.shell

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import nordic.core.Frame

class FitProSession(private val register: (ByteArray) -> ByteArray, private val clock: () -> Long) {
    private val epoch = UUID.randomUUID().toString()
    @Volatile private var live = false

    /** True only for a frame of this session while it is still observing. */
    fun current(frame: Frame): Boolean = live && frame.source == SOURCE && frame.epoch == epoch

    fun observe(waiting: () -> Unit, emit: (Frame) -> Unit): Nothing {
        live = true
        try {
            val hello = exchange(byteArrayOf(HANDSHAKE, HELLO))
            check(hello[1] == HELLO) { "Unexpected handshake" }
            var sequence = 0L
            while (true) {
                val reply = ByteBuffer.wrap(exchange(byteArrayOf(POLL))).order(ByteOrder.LITTLE_ENDIAN)
                when (reply.get(1).toInt()) {
                    0 -> waiting()
                    1 -> emit(Frame(
                        SOURCE, epoch, ++sequence, clock(),
                        cadenceHalf = reply.getShort(2).toInt() and 0xFFFF,
                        watts = reply.getShort(4).toInt(),
                        speedCenti = reply.getShort(6).toInt() and 0xFFFF,
                        resistance = reply.get(8).toInt() and 0xFF,
                        distanceM = reply.getInt(9).toLong() and 0xFFFFFFFFL,
                    ))
                    else -> error("Unknown bike status")
                }
                Thread.sleep(POLL_MS)
            }
        } finally {
            live = false
        }
    }

    /** Every reply is 64 bytes and echoes the packet's first byte. */
    private fun exchange(packet: ByteArray): ByteArray =
        register(packet).also { check(it.size == 64 && it[0] == packet[0]) { "Reply outside the protocol" } }

    companion object {
        const val SOURCE = "fitpro"
        const val HANDSHAKE = 0xFF.toByte()
        const val HELLO: Byte = 1
        const val POLL: Byte = 2
        const val POLL_MS = 100L
    }
}
