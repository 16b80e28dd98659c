/*
 * Turns packets that begin with a 16-byte id into Frame values, and fetches a JSON string over a
 * binder. matches compares an id at an offset, decode parses the little-endian fields after the
 * first 16 bytes and builds a presence mask, and snapshots is a one-thread pool for work such as
 * readSnapshot.
 */
package com.elteren.nordic.shell

import android.os.IBinder
import android.os.Parcel
import nordic.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

private const val DAEMON = "com.nettarion.hyperborea"

// 16-bit Bluetooth id expanded onto the base UUID, laid out as it appears in a packet.
private fun uuid(id: Int) = byteArrayOf(
    0, 0, (id shr 8).toByte(), id.toByte(),
    0, 0, 0x10, 0, 0x80.toByte(), 0, 0, 0x80.toByte(), 0x5f, 0x9b.toByte(), 0x34, 0xfb.toByte(),
)
internal val FITNESS = uuid(0x1826)
internal val BIKE = uuid(0x2AD2)

/**
 * Returns false rather than reading past the end when the id would not fit after offset.
 */
internal fun ByteArray.matches(offset: Int, id: ByteArray): Boolean {
    if (offset + id.size > size) return false
    for (index in id.indices) {
        if (this[offset + index] != id[index]) return false
    }
    return true
}

internal fun decode(packet: ByteArray, epoch: String, sequence: Long, timeMs: Long): Frame {
    val data = ByteBuffer.wrap(packet, 16, packet.size - 16).order(ByteOrder.LITTLE_ENDIAN)
    fun u16(): Int = data.short.toInt() and 0xffff
    val flags = u16()
    check(flags and 0xe000 == 0)
    var speed: Int? = null; var rpm: Int? = null
    var power: Int? = null; var distance: Long? = null; var resistance: Int? = null
    // Speed is read when bit 0 is clear, while other fields are read when their bit is set; the
    // values behind bits 1 and 3 are read and dropped.
    if (flags and 0x0001 == 0) speed = u16()
    if (flags and 0x0002 != 0) u16()
    if (flags and 0x0004 != 0) rpm = u16()
    if (flags and 0x0008 != 0) u16()
    // 24-bit value made of 16 low bits then one byte, e.g. bytes 10 27 01 give 0x2710 + 0x010000 =
    // 75536.
    if (flags and 0x0010 != 0) distance = (u16().toLong()) or (data.get().toLong() and 0xff shl 16)
    if (flags and 0x0020 != 0) resistance = data.short.toInt()
    if (flags and 0x0040 != 0) power = data.short.toInt()
    // Fields behind flag bits 7..12 are not decoded; only their sizes are checked.
    val trailing = intArrayOf(2, 5, 1, 1, 2, 2)
    var expected = 0
    for ((bit, size) in trailing.withIndex()) {
        if (flags and (0x80 shl bit) != 0) expected += size
    }
    // Byte counts must match exactly; e.g. flags 0x0044 (speed, rpm, power) must leave 0 bytes
    // here.
    check(data.remaining() == expected)
    var mask = 0
    // Mask bits are 1 rpm, 2 power, 4 speed, 8 resistance, 16 distance; all-ones rpm, speed or
    // distance counts as absent.
    if (rpm != null && rpm != 0xffff) mask = mask or 1
    if (power != null) mask = mask or 2
    if (speed != null && speed != 0xffff) mask = mask or 4
    if (resistance != null) mask = mask or 8
    if (distance != null && distance != 0xffffffL) mask = mask or 16
    return Frame("hyperborea", epoch, sequence, timeMs, rpm, power, speed, resistance, distance, mask)
}

private const val GAP_MS = 1_500L
const val LIVE_DEADLINE_MS = 100L
internal val MONITOR = Regex("monitoring\\|off\\|(-|[0-9]+)\\|Running")

/**
 * With one thread and a SynchronousQueue, a task submitted while another runs is rejected, not
 * queued.
 */
internal val snapshots = ThreadPoolExecutor(
    0, 1, 30, TimeUnit.SECONDS, SynchronousQueue(),
    ThreadFactory { runnable -> Thread(runnable, "Nordic-bike-state").apply { isDaemon = true } },
)

/**
 * Rethrows any exception in the reply and requires one non-null string with nothing after it; both
 * parcels are recycled even on failure.
 */
internal fun readSnapshot(service: IBinder): String {
    val send = Parcel.obtain()
    val receive = Parcel.obtain()
    try {
        send.writeInterfaceToken("com.elteren.s22i.session.v1")
        check(service.transact(1, send, receive, 0))
        receive.readException()
        val json = checkNotNull(receive.readString())
        check(receive.dataAvail() == 0)
        return json
    } finally {
        receive.recycle()
        send.recycle()
    }
}
