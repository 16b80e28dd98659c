/*
 * Tests the SDK wire framing from both sides under Robolectric. A fake Binder Service checks the
 * interface token, skips the caller's binder, reads the request JSON's op and answers through a
 * lambda, counting how many calls overlap. The first test drives Wire against malformed or
 * oversized replies and requests, the second sends raw parcels to the real Core endpoint, and the
 * third runs NordicClient against the fake service to show calls are serialized, end after
 * ProfileChanged and time out when the service hangs.
 */
package com.elteren.nordic.sdk

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** The SDK's and the service's framing, and the client's one-at-a-time queue. */
@RunWith(RobolectricTestRunner::class)
class WireTest {
    /** A service answering each op with the reply that answer gives for it. */
    private class Service(val answer: (String) -> String) : Binder() {
        /**
         * busy counts calls currently inside answer and most keeps its peak, so most staying 1
         * shows no two transactions overlapped.
         */
        val busy = AtomicInteger()
        var most = 0
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // A parcel written with any other interface token makes this throw, so only SDK-framed
            // calls reach answer.
            data.enforceInterface("com.elteren.nordic.sdk.v1")
            // The caller's binder is read and dropped only to move the parcel position to the
            // request string.
            data.readStrongBinder()
            val op = JSONObject(data.readString()!!).getString("op")
            most = maxOf(most, busy.incrementAndGet())
            val text = answer(op)
            busy.decrementAndGet()
            reply!!.writeNoException()
            reply.writeString(text)
            return true
        }
    }

    /**
     * A complete open reply; a reply lacking appId and capabilities is refused with
     * InvalidResponse further down.
     */
    private val opened = """{"session":"s","api":1,"appId":"a","capabilities":["x"]}"""

    private fun fails(code: String, block: () -> Unit) = assertEquals(code, assertThrows(WireFailure::class.java, block).code)

    @Test fun wireRefusesTrailingTextNulAndOversizedReplies() {
        // Each pair is a bad state reply and the code Wire must fail with: trailing text, a NUL
        // inside a string, an oversized string and an empty error. Open succeeds first so the
        // failure comes from the state reply.
        for ((reply, code) in listOf("""{"a":1} x""" to "InvalidResponse", "{\"a\":\"\u0000\"}" to "InvalidResponse",
            """{"a":"${"x".repeat(98_305)}"}""" to "TooLarge", """{"error":""}""" to "InvalidResponse")) {
            val wire = Wire()
            val service = Service { if (it == "open") opened else reply }
            wire.request(service, "open", JSONObject().put("api", 1))
            fails(code) { wire.request(service, "state", JSONObject()) }
        }
        // An oversized request isn't thrown; Wire returns it as a reply whose error is TooLarge.
        assertEquals("TooLarge", Wire().request(Service { opened }, "open", JSONObject().put("pad", "x".repeat(65_536))).getString("error"))
        fails("InvalidResponse") { Wire().request(Service { """{"session":"s","api":1}""" }, "open", JSONObject()) }
    }

    @Test fun serviceRefusesOversizedTrailingAndUnknownCalls() {
        Host.installConsole()
        val endpoint = Host.startCore().get().onBind(Intent())
        fun send(text: String): String {
            var answer = ""
            // The transaction runs on a separate thread and is joined, so answer holds the reply
            // before it is returned.
            thread {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                data.writeInterfaceToken("com.elteren.nordic.sdk.v1")
                data.writeStrongBinder(Binder())
                data.writeString(text)
                endpoint.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                reply.readException()
                answer = reply.readString()!!
            }.join()
            return answer
        }
        assertEquals("""{"error":"Invalid"}""", send("""{"op":"open","pad":"${"x".repeat(65_536)}"}"""))
        assertEquals("""{"error":"Invalid"}""", send("""{"op":"open"} x"""))
        assertEquals("""{"error":"Invalid"}""", send("""[1]"""))
        // A state call without an earlier open is answered with ProfileChanged.
        assertEquals("""{"error":"ProfileChanged"}""", send("""{"op":"state"}"""))
        Host.stopCore()
    }

    @Test fun clientSendsOneRequestAtATimeAndStopsOnProfileChangedOrTimeout() {
        Host.installConsole()
        val component = ComponentName(Host.SHELL, "com.elteren.nordic.shell.CoreService")
        val service = Service {
            when (it) {
                "open" -> opened
                "slow" -> { Thread.sleep(100); "{}" }
                "hang" -> { Thread.sleep(1_000); "{}" }
                else -> """{"error":"ProfileChanged"}"""
            }
        }
        Host.serve(component, service)
        val results = Collections.synchronizedList(mutableListOf<String>())
        val client = NordicClient(Host.app)
        client.connect { results += it.toString() }
        Host.runUntil { results.size == 1 }
        // Three slow calls are queued together; service.most staying 1 shows each waited for the
        // one before.
        repeat(3) { client.call("slow") { reply -> results += reply.toString() } }
        client.call("drop") { results += it.optString("error") }
        // This call comes after drop got ProfileChanged, and it fails with Disconnected instead of
        // reaching the service.
        client.call("slow") { results += it.optString("error") }
        Host.runUntil { results.size == 6 }
        // drop(1) skips the connect result; the last five entries are the three slow replies, then
        // ProfileChanged and Disconnected.
        assertEquals(listOf("{}", "{}", "{}", "ProfileChanged", "Disconnected"), results.drop(1))
        assertEquals(1, service.most)

        val second = NordicClient(Host.app)
        var timedOut = ""
        second.connect { second.call("hang") { timedOut = it.optString("error") } }
        Host.runUntil { service.busy.get() == 1 }
        // hang sleeps for one second, and advancing the main looper by ten seconds while it is
        // still busy makes the client report Timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Host.runUntil { timedOut.isNotEmpty() }
        assertEquals("Timeout", timedOut)
    }
}
