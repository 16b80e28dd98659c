/*
 * Tests the game-facing API as a game's process uses it: each request goes over the binder that
 * the service's onBind returns, tagged with the installed package's uid, and each reply is a JSON
 * object whose error field names any refusal. game and process install a package and wrap its uid
 * and binder in a GameProcess; ask shortens Wire.request so the tests read as calls. The tests
 * cover a game opened from home committing progress, running a ride with a part and a mark, and
 * reading history; refusal of another signer and of a build below the approved one; and the
 * NordicClient flow a game writes.
 */
package com.elteren.nordic.shell

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.elteren.nordic.sdk.NordicArgs
import com.elteren.nordic.sdk.NordicClient
import com.elteren.nordic.sdk.Wire
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import nordic.core.Catalog
import stubs.GameProcess
import stubs.Host

/** Games' requests through CoreService's binder, as the SDK sends them. */
class GameApiTest : ConsoleTest() {
    /**
     * Installs the package with the given build and certificate, then returns its process; passing
     * OTHER_CERT gives a game signed unlike the console.
     */
    private fun game(name: String, build: Long = 1, cert: android.content.pm.Signature = Host.CONSOLE_CERT) =
        Host.install(name, build, cert).let { process(name) }

    /** The installed game's process, reaching the service through Android's binder. */
    private fun process(name: String) =
        GameProcess(Host.app.packageManager.getApplicationInfo(name, 0).uid, Host.service.onBind(Intent()))

    /**
     * Lets a test write wire.ask(process, op), with an empty JSON object when an operation needs
     * no arguments.
     */
    private fun Wire.ask(process: GameProcess, op: String, args: JSONObject = JSONObject()) = request(process, op, args)

    @Test fun trustedGameRunsItsSessionProgressRideAndHistory() {
        riders("Ann")
        Host.install(Host.TEMPO, 1)
        start()
        val tempo = process(Host.TEMPO)
        val wire = Wire()
        // Home hands control to the game it opens.
        tap("Tempo, Open game")
        Host.runUntilStarted()
        val open = wire.ask(tempo, "open", JSONObject().put("api", 1))
        // The expected list is sorted but the reply's is not, so the reply must list the catalog's
        // capabilities in sorted order.
        assertEquals(Catalog.supportedCapabilities.sorted(), open.getJSONArray("capabilities").let { caps -> (0 until caps.length()).map(caps::getString) })
        assertEquals(true, wire.ask(tempo, "state").getBoolean("control"))
        // The second argument is the revision the write builds on: 0 gives revision 1, 1 gives 2,
        // and another write on 1 is a Conflict because the stored revision is already 2.
        assertEquals(1, wire.ask(tempo, "commit", NordicArgs.saveProgress(1, 0, "level 1")).getInt("progressRevision"))
        assertEquals(2, wire.ask(tempo, "commit", NordicArgs.saveProgress(1, 1, "level 2")).getInt("progressRevision"))
        assertEquals("Conflict", wire.ask(tempo, "commit", NordicArgs.saveProgress(1, 1, "stale")).getString("error"))
        // The rejected write left the stored body as "level 2".
        assertEquals("level 2", wire.ask(tempo, "progress").getString("body"))
        // begin opens the workout at revision 1; beginPart and mark both pass that revision, and
        // the part and the marker are each numbered from 1.
        val ride = wire.ask(tempo, "begin", NordicArgs.write())
        val workout = ride.getString("workout")
        val part = wire.ask(tempo, "beginPart", NordicArgs.beginPart(workout, 1, "Stage 1", "bike")).getInt("part")
        assertEquals(1, wire.ask(tempo, "mark", NordicArgs.mark(workout, 1, part, "Lap", 61_000L)).getInt("marker"))
        val result = JSONObject().put("metrics", JSONArray().put(JSONObject().put("label", "Time").put("unit", "ms").put("value", 61_000)))
        wire.ask(tempo, "commit", NordicArgs.ride(workout, 1).put("finish", JSONObject().put("part", part).put("outcome", "completed").put("result", result)))
        // end still passes revision 1 after the commit and gets revision 2 back.
        assertEquals(2, wire.ask(tempo, "end", NordicArgs.ride(workout, 1)).getInt("revision"))
        assertEquals("Stage 1", wire.ask(tempo, "history").getJSONArray("items").getJSONObject(0).getString("label"))
        val detail = wire.ask(tempo, "detail", JSONObject().put("workout", workout)).getJSONArray("parts").getJSONObject(0)
        // The stored result is compared by its JSON text, so it must come back exactly as
        // committed.
        assertEquals(result.toString(), detail.getJSONObject("result").toString())
        // A game asking for another app's history is Denied.
        assertEquals("Denied", wire.ask(tempo, "history", JSONObject().put("appId", "nordic.other")).getString("error"))
    }

    @Test fun otherSignerAndDowngradedBuildAreRefusedAndDropped() {
        riders("Ann")
        start()
        // A package signed with OTHER_CERT is refused at open.
        assertEquals("Untrusted", Wire().ask(game("com.example.rogue", cert = Host.OTHER_CERT), "open", JSONObject().put("api", 1)).getString("error"))
        val tempo = game(Host.TEMPO)
        val wire = Wire()
        wire.ask(tempo, "open", JSONObject().put("api", 1))
        // Opened without going through home, the game has no control.
        assertEquals(false, wire.ask(tempo, "state").getBoolean("control"))
        // An update to build 2 was approved earlier; the installed build 1 is now below it.
        AndroidSql(Host.app).use { it.exec("UPDATE app SET highest_verified_build=2 WHERE app_id='nordic.tempo'") }
        // The broadcast makes the console look at the package again; the check lands later, so
        // runUntil polls until the connection already open is refused too.
        Host.app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:${Host.TEMPO}")))
        Host.runUntil { wire.ask(tempo, "state").optString("error") == "Untrusted" }
        // A new Wire is refused at open as well.
        assertEquals("Untrusted", Wire().ask(tempo, "open", JSONObject().put("api", 1)).getString("error"))
    }

    @Test fun readmeExampleRuns() {
        riders("Ann")
        Host.installConsole()
        Host.startCore()
        val context = Host.app
        var saved: JSONObject? = null
        // The README's example, as a game writes it.
        val client = NordicClient(context)
        // The callback gets open's reply; on an error the example stops without committing.
        client.connect { opened ->
            if (opened.has("error")) return@connect
            // Progress is written on revision 0 with a JSON body, and the client is closed only
            // from the reply callback, once the answer has arrived.
            client.call("commit", NordicArgs.saveProgress(1, 0, "{\"level\":1}")) { reply ->
                saved = reply
                client.close()
            }
        }
        // saved is set inside a callback, so the test polls until it arrives.
        Host.runUntil { saved != null }
        assertEquals(1, saved!!.getInt("progressRevision"))
    }
}
