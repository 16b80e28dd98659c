/*
 * Keeps rider profiles in the disk database and tracks which rider is active, with an optional
 * switch to a throwaway guest database. The shared state is the pair `db` and `rider`, and `guest`
 * is true exactly while `db` is not `disk`. `change` does its work first, inside a disk
 * transaction or inside the new guest database. Only then does it call `discard`, which closes any
 * old guest database and points `db` back at disk, and then it sets `rider`. Create and edit go
 * through `once`, so a replayed request gets back its stored result.
 */
package nordic.core

import org.json.JSONArray
import org.json.JSONObject

/** Profile records plus one active rider and temporary guest database. */
class Profiles(
    val disk: Sql,
    private val guestDb: () -> Sql,
) {
    var db: Sql = disk
        private set

    /**
     * The starting rider is the one holding an open workout slot; if there is none, it falls back
     * to the console's last selected rider.
     */
    var rider: String? = one(disk, "SELECT rider_id FROM workout WHERE open_slot=1")?.str("rider_id") ?: selected()
        private set

    /**
     * Reference comparison, so only a database obtained from `guestDb` counts as guest.
     */
    val guest get() = db !== disk

    /**
     * `as? String` gives null when there is no console row or the column is null.
     */
    private fun selected(): String? =
        one(disk, "SELECT last_rider_id FROM console")?.get("last_rider_id") as? String

    /**
     * A null weekly goal is passed to org.json `put`, which removes the key, so "goal" is simply
     * absent.
     */
    private fun fields(row: Row) = JSONObject()
        .put("name", row.str("display_name"))
        .put("units", row.str("units"))
        .put("goal", row.get("weekly_goal_minutes"))

    /**
     * Reads from `db`, so in guest mode it finds the guest rider; ProfileChanged means the active
     * rider's row no longer exists.
     */
    fun current(): JSONObject? {
        val selectedRider = rider ?: return null
        return fields(one(db, "SELECT * FROM rider WHERE rider_id=?", selectedRider)
            ?: throw Fault("ProfileChanged")).put("guest", guest)
    }

    /**
     * Lists only disk riders, oldest first, with rider_id breaking ties; in guest mode "selected"
     * is put as null and therefore omitted.
     */
    fun list(): JSONObject = JSONObject()
        .put("riders", JSONArray(disk.rows("SELECT * FROM rider ORDER BY created_utc_ms, rider_id")
            .map { fields(it).put("rider", it.str("rider_id")) }))
        .put("selected", if (guest) null else rider)

    private fun save(target: Sql, request: JSONObject, selectedRider: String, now: Long, creating: Boolean) {
        val name = riderNameOrNull(request.opt("name") as? String) ?: throw Fault("InvalidName")
        // Units default to "metric" when the key is absent.
        val units = request.optString("units", "metric")
        if (units != "metric" && units != "imperial") throw Fault("InvalidUnits")
        // A missing or JSON-null goal clears it; otherwise it must be an integral 1 to 10080
        // minutes, so 30 passes while 0, 10081 and 30.5 fail.
        val goal = if (request.isNull("goal")) null else {
            val number = request.get("goal")
            if ((number !is Int) && (number !is Long)) throw Fault("InvalidGoal")
            (number as Number).toLong().takeIf { it in 1L..10_080L } ?: throw Fault("InvalidGoal")
        }
        if (creating) target.exec(
            "INSERT INTO rider(rider_id,display_name,units,weekly_goal_minutes,created_utc_ms) VALUES(?,?,?,?,?)",
            selectedRider, name, units, goal, now)
        else target.exec("UPDATE rider SET display_name=?,units=?,weekly_goal_minutes=? WHERE rider_id=?",
            name, units, goal, selectedRider)
    }

    /**
     * Guest mode and profile setup both require at least one rider stored on disk.
     */
    fun requireSetup() { if (one(disk, "SELECT 1 FROM rider LIMIT 1") == null) throw Fault("NoProfile") }

    fun change(op: String, request: JSONObject, caller: App, now: Long) {
        if (op == "guest") {
            requireSetup()
            // A fresh guest database is closed if registration or saving fails, and state changes
            // only after its transaction succeeds.
            val temporary = guestDb()
            val guestRider = newId()
            try {
                temporary.transaction {
                    register(temporary, caller, now)
                    save(temporary, JSONObject().put("name", "Guest"), guestRider, now, true)
                }
            } catch (error: Exception) { temporary.close(); throw error }
            // `discard` runs before reassignment, so a previous guest database is closed rather
            // than left open.
            discard(); db = temporary; rider = guestRider
            return
        }
        val selectedRider = disk.transaction {
            when (op) {
                "create" -> {
                    // A retried create reuses the rider id from the receipt of that operation, so
                    // `once` finds the receipt under the same rider key and returns the stored
                    // result instead of inserting a second rider.
                    val requestedRider = one(disk,
                        "SELECT rider_id FROM receipt WHERE app_id=? AND operation_id=? LIMIT 1",
                        caller.id, request.optString("id"))
                        ?.str("rider_id") ?: newId()
                    once(disk, requestedRider, caller, request, now) {
                        save(disk, request, requestedRider, now, true)
                        disk.exec("UPDATE console SET last_rider_id=? WHERE singleton=1", requestedRider)
                        JSONObject()
                    }; selected()
                }
                "select" -> {
                    // The target must already exist on disk before it becomes the console's last
                    // rider.
                    val target = request.getString("rider")
                    if (one(disk, "SELECT rider_id FROM rider WHERE rider_id=?", target) == null)
                        throw Fault("NoProfile")
                    disk.exec("UPDATE console SET last_rider_id=? WHERE singleton=1", target); target
                }
                "edit", "deleteRider" -> {
                    // Edit and delete apply only to the persistent active rider, and the request
                    // must name that rider.
                    val persistent = rider?.takeIf { !guest } ?: throw Fault("NoProfile")
                    if (request.opt("rider") != persistent) throw Fault("ProfileChanged")
                    if (op == "edit") {
                        once(disk, persistent, caller, request, now) {
                            save(disk, request, persistent, now, false); JSONObject()
                        }; persistent
                    } else { disk.exec("DELETE FROM rider WHERE rider_id=?", persistent); null }
                }
                "dismissGuest" -> selected()
                else -> throw Fault("UnknownOperation")
            }
        }
        // This runs only after the transaction commits, so a failed operation leaves both `db` and
        // `rider` untouched; a delete leaves no active rider.
        discard(); rider = selectedRider
    }

    fun discard() { if (guest) db.close(); db = disk }
}

/*
 * Validates a rider display name and returns its trimmed form or null. The trimmed name must be 1
 * to 48 UTF-16 chars long, contain no ISO control character and contain at least one character
 * matched by riderNameBase.
 */
const val MAX_RIDER_NAME_LENGTH = 48

/**
 * Matches any character other than separators, combining marks, format controls,
 * surrogates, Hangul fillers and Braille Blank; a name needs at least one such character.
 */
private val riderNameBase = Regex("[^\\p{Z}\\p{M}\\p{Cf}\\p{Cs}\\u115F\\u1160\\u3164\\uFFA0\\u2800]")

fun riderNameOrNull(raw: String?): String? {
    if (raw == null) return null
    val value = raw.trim()
    if (value.length !in 1..MAX_RIDER_NAME_LENGTH) return null
    if (value.any { it.isISOControl() }) return null
    if (!riderNameBase.containsMatchIn(value)) return null
    return value
}
