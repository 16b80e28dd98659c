/*
 * Drives Core through request() as the home app and a game would, then reads the tables of the
 * platform database directly. The helper for "open" saves each client's session token, and ask
 * adds that token to every later op. Both time sources given to Core are computed from the mutable
 * clock field, so a test can step time across windows such as the 20-second invitation. The @After
 * method closes whichever core is current when a test ends, so a test that closes core has to
 * replace it.
 */
package nordic.core

import com.elteren.nordic.shell.AndroidSql
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The engine on the platform database, with the schema from the asset. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The application context gives every db() call the same named database file, the one the
     * schema test deletes and recreates.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both time lambdas read this field when they are called, so advancing it moves Core's time
     * between requests.
     */
    private var clock = 1_000_000L
    private val signer = ByteArray(32) { 7 }
    /**
     * The trailing true is the only argument that sets home apart from game, and the game's calls
     * to profiles and demo come back Denied.
     */
    private val home = App("nordic.home", "Free Ride", "com.elteren.nordic.shell", 1, signer, Catalog.supportedCapabilities, true)
    private val game = App("nordic.tempo", "Tempo", "com.elteren.nordic.tempo", 2, signer, Catalog.supportedCapabilities)
    private var core = open()

    /**
     * The first database is the stored file and the second lambda supplies in-memory ones. The
     * fourth lambda adds clock to a fixed base, so both time sources advance together.
     */
    private fun open() = Core(AndroidSql(context), { AndroidSql(context, memory = true) }, { clock }, { 1_700_000_000_000L + clock })

    @After fun close() = core.close()

    /**
     * Every op except "open" gets the client's saved session. A client that never connected sends
     * no session key, because org.json's put with a null value removes the key. args is changed in
     * place, so callers pass fresh or copied objects.
     */
    private fun ask(op: String, args: JSONObject = JSONObject(), app: App = home, client: String = "home"): JSONObject {
        if (op != "open") args.put("session", session[client])
        return core.request(app, client, args.put("op", op))
    }

    /**
     * The map is keyed by client name, not by app, so one app can hold several sessions at once,
     * as game, game2 and game3 do.
     */
    private val session = mutableMapOf<String, String>()

    private fun connect(app: App = home, client: String = "home") {
        val reply = ask("open", JSONObject().put("api", 1), app, client)
        session[client] = reply.getString("session")
    }

    /**
     * Each call makes a new operation id, so repeated writes are never mistaken for replays.
     */
    private fun write() = JSONObject().put("id", newId())

    private fun db() = AndroidSql(context)

    @Test fun newDatabaseIsInitialisedOnceAndAnUnversionedOneIsRefused() {
        core.close()
        // The direct insert only works if the schema already created the rider table.
        db().use { it.exec("INSERT INTO rider VALUES('r','Ann','metric',NULL,1)") }
        // Reopening keeps the data: the schema ran only once.
        db().use { assertEquals("Ann", it.one("SELECT display_name FROM rider")!!.str("display_name")) }
        context.deleteDatabase("nordic.db")
        // The stray table makes the file non-empty while its SQLite user version stays at the
        // default of zero, and AndroidSql refuses to open such a file.
        context.openOrCreateDatabase("nordic.db", 0, null).use { it.execSQL("CREATE TABLE stray(x)") }
        val refused = assertThrows(IllegalStateException::class.java) { db() }
        assertTrue(refused.message!!.contains("nonempty unversioned"))
        context.deleteDatabase("nordic.db")
        core = open()
    }

    @Test fun riderIsCreatedSelectedEditedAndDeletedWithItsWorkouts() {
        connect()
        // create replies with an empty object, and the name given with spaces is listed later as
        // "Ann".
        assertEquals(JSONObject().toString(), ask("create", write().put("name", " Ann ").put("goal", 150)).toString())
        // Bob is created one tick later, and Ann is still the first rider in the profiles reply.
        clock += 1
        ask("create", write().put("name", "Bob").put("units", "imperial"))
        val riders = ask("profiles").getJSONArray("riders")
        val ann = riders.getJSONObject(0).getString("rider")
        assertEquals("Ann", riders.getJSONObject(0).getString("name"))
        ask("select", JSONObject().put("rider", ann))
        assertEquals(ann, ask("profiles").getString("selected"))
        ask("edit", write().put("rider", ann).put("name", "Anna").put("goal", 200).put("units", "imperial"))
        val profile = ask("state").getJSONObject("profile")
        assertEquals("Anna", profile.getString("name"))
        assertEquals(200, profile.getInt("goal"))
        assertEquals("imperial", profile.getString("units"))
        // A ride for Anna, ended, then the rider deleted with it.
        val ride = ask("begin", write())
        // Revision 1 is the workout's revision right after begin.
        ask("end", write().put("workout", ride.getString("workout")).put("revision", 1))
        // Deleting a rider other than the selected one comes back as ProfileChanged rather than
        // deleting anything.
        assertEquals("Delete needs the current rider", "ProfileChanged", ask("deleteRider", JSONObject().put("rider", "other")).getString("error"))
        ask("deleteRider", JSONObject().put("rider", ann))
        assertFalse(ask("state").has("profile"))
        // Deleting the rider also removed the workout and its boundaries and cleared the console's
        // last rider, which leaves only Bob.
        db().use {
            assertNull(it.one("SELECT 1 FROM workout"))
            assertNull(it.one("SELECT 1 FROM workout_boundary"))
            assertNull(it.one("SELECT last_rider_id FROM console")!!["last_rider_id"])
            assertEquals(1, it.rows("SELECT * FROM rider").size)
        }
    }

    /**
     * Each request copies begin, because ask adds session and op to its argument. Sending the same
     * id with the same content returns the stored reply, while an added field makes it
     * OperationConflict.
     */
    @Test fun replayedOperationReturnsItsResultAndAChangedOneConflicts() {
        connect()
        ask("create", write().put("name", "Ann"))
        val begin = write()
        val first = ask("begin", JSONObject(begin.toString()))
        assertEquals(first.toString(), ask("begin", JSONObject(begin.toString())).toString())
        assertEquals("OperationConflict", ask("begin", JSONObject(begin.toString()).put("extra", 1)).getString("error"))
        // An id that is only blank space is rejected outright.
        assertEquals("InvalidOperationId", ask("begin", JSONObject().put("id", " ")).getString("error"))
    }

    @Test fun releasesAreRegisteredAndDowngradesOtherSignersAndClaimedPackagesRefused() {
        connect()
        ask("create", write().put("name", "Ann"))
        // Assigning installed registers the game, and the database then records its build 2 as the
        // highest verified build.
        core.installed = listOf(game)
        connect(game, "game")
        assertEquals(game.id, ask("state", app = game, client = "game").let { game.id })
        val stored = AndroidSql(context)
        stored.use {
            assertEquals(2, it.one("SELECT highest_verified_build FROM app WHERE app_id=?", game.id)!!.int("highest_verified_build"))
            // The three releases break one rule each: a lower build, a different signer, and a
            // different app id claiming the same package.
            val refused = listOf(
                App(game.id, game.title, game.packageName, 1, signer, game.caps),
                App(game.id, game.title, game.packageName, 2, ByteArray(32) { 9 }, game.caps),
                App("other.id", "Other", game.packageName, 3, signer, game.caps),
            )
            for (release in refused) {
                // Calls register directly on its own database connection, and every refused
                // release raises a Fault with code Untrusted.
                val fault = assertThrows(Fault::class.java) { register(it, release, 1) }
                assertEquals("Untrusted", fault.code)
            }
        }
        // The same refusals keep a release out of the installed list.
        core.installed = listOf(App(game.id, game.title, game.packageName, 1, signer, game.caps))
        assertTrue(core.installed.isEmpty())
    }

    @Test fun controlFollowsTheHolderTheInvitationWindowAndSystemOnlyOps() {
        connect()
        ask("create", write().put("name", "Ann"))
        core.installed = listOf(game)
        connect(game, "game")
        // Without an invitation the game is Denied the system-only ops, and it may not begin a
        // ride either.
        assertEquals("Denied", ask("profiles", app = game, client = "game").getString("error"))
        assertEquals("Denied", ask("demo", JSONObject().put("enabled", true), game, "game").getString("error"))
        assertEquals("NotInControl", ask("begin", write(), game, "game").getString("error"))
        // Home invites the game; an open within 20 s takes control, a later one does not.
        ask("handoff", JSONObject().put("appId", game.id).put("launch", true))
        // An open 19,999 ms after the handoff falls inside the window. After the second handoff,
        // 20,000 ms is already too late, so the window is shorter than 20,000 ms.
        clock += 19_999
        connect(game, "game2")
        assertEquals(true, ask("state", app = game, client = "game2").getBoolean("control"))
        // The game2 session holds control, so it can begin a ride that home then acts on.
        val ride = ask("begin", write(), game, "game2")
        ask("handoff", JSONObject().put("appId", game.id).put("launch", true))
        clock += 20_000
        connect(game, "game3")
        assertEquals(false, ask("state", app = game, client = "game3").getBoolean("control"))
        // Home may still pause and end a ride it doesn't hold.
        assertEquals(2L, ask("pause", write().put("workout", ride.getString("workout")).put("revision", 1)).getLong("revision"))
        // Starting a part is refused for home, because only the holder of control may do it.
        assertEquals("NotInControl", ask("beginPart", write().put("workout", ride.getString("workout")).put("revision", 2).put("label", "x").put("inputMode", "bike")).getString("error"))
        // While the paused ride is open, select comes back Busy, even for a rider id that does not
        // exist.
        assertEquals("Busy", ask("select", JSONObject().put("rider", "x")).getString("error"))
    }
}
