/*
 * Stand-in for a FitPro bike, a device that isn't here: register answers FitProSession's packets
 * as the bike does, with 64-byte replies. The handshake (0xFF, 1) is acknowledged; a poll (2) gets
 * the bike's status and readings. A bike with another protocol echoes nothing it was sent, and an
 * unplugged one throws as a failed USB transfer does.
 */
package stubs

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FitProBike(private val protocol: Boolean = true) {
    @Volatile var pedalling = true
    @Volatile var unplugged = false
    @Volatile var cadenceHalf = 160
    @Volatile var watts = 120
    @Volatile var speedCenti = 2400
    @Volatile var distanceM = 0L

    fun register(packet: ByteArray): ByteArray {
        if (unplugged) throw IOException("Device gone")
        val reply = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
        if (!protocol) return reply.put(0x55).array()
        when (packet[0]) {
            0xFF.toByte() -> reply.put(packet[0]).put(packet[1])
            2.toByte() -> reply.put(2).put(if (pedalling) 1 else 0).putShort(cadenceHalf.toShort()).putShort(watts.toShort())
                .putShort(speedCenti.toShort()).put(6).putInt(distanceM.toInt())
            else -> reply.put(0)
        }
        return reply.array()
    }
}
