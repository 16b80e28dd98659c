/*
 * Makes mutations idempotent and checks app identity. `once` hashes a canonical form of the
 * request and stores the hash with the result, keyed by rider, app and operation id. A repeat with
 * the same hash returns the stored result, while a different hash under the same id fails.
 * `register` runs `checkRelease` before it inserts or updates the app row and replaces its
 * capability set.
 */
package nordic.core

import java.security.MessageDigest
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

fun newId(): String = UUID.randomUUID().toString()

/** Canonical JSON with sorted keys, leaving out the top-level id and session. */
private fun canonical(value: Any?, depth: Int = 0): String {
    // Nesting deeper than 12 levels fails with Invalid, which bounds the recursion.
    if (depth > 12) throw Fault("Invalid")
    // Sorted keys make the hash independent of key order, and dropping top-level id and session
    // lets a retry in a new session match; {"b":1,"id":"x","a":"y"} becomes {"a":"y","b":1}.
    return when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .filterNot { depth == 0 && it in listOf("id", "session") }
            .joinToString(",", "{", "}") {
                JSONObject.quote(it) + ":" + canonical(value.get(it), depth + 1)
            }
        is JSONArray -> (0 until value.length())
            .joinToString(",", "[", "]") { canonical(value.get(it), depth + 1) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}

/** Makes replay return the committed result instead of performing a second mutation. */
fun once(sql: Sql, rider: String, app: App, request: JSONObject, now: Long, apply: () -> JSONObject): JSONObject {
    // The operation id must be non-blank, at most 96 chars and free of NUL characters.
    val operation = (request.opt("id") as? String)
        ?.takeIf { it.isNotBlank() && it.length <= 96 && '\u0000' !in it }
        ?: throw Fault("InvalidOperationId")
    val digest = MessageDigest.getInstance("SHA-256").digest(canonical(request).toByteArray())
    one(sql, "SELECT request_sha256, result FROM receipt WHERE rider_id=? AND app_id=? AND operation_id=?",
        rider, app.id, operation)?.let {
        // The same operation id with different request content is a conflict rather than a replay.
        if (!MessageDigest.isEqual(digest, it.bytes("request_sha256")))
            throw Fault("OperationConflict")
        return JSONObject(String(it.bytes("result")))
    }
    // `apply` runs only when no receipt exists, and the receipt is written after it on the same
    // connection, so inside a transaction the two commit together.
    val result = apply()
    sql.exec(
        "INSERT INTO receipt(rider_id,app_id,operation_id,request_sha256,committed_utc_ms,result) VALUES(?,?,?,?,?,?)",
        rider, app.id, operation, digest, now, result.toString().toByteArray())
    return result
}

/** Checks a release against the stored app record; returns that record, or null for a new app. */
fun checkRelease(sql: Sql, id: String, pkg: String, signer: ByteArray, build: Int): Row? {
    // The build must be positive and the signer must be exactly 32 bytes, the size of a SHA-256
    // digest.
    if (build <= 0 || signer.size != 32) throw Fault("Untrusted")
    val stored = one(sql, "SELECT * FROM app WHERE app_id=?", id)
    if (stored == null) {
        // A new app id cannot claim a package name already registered under another id.
        if (one(sql, "SELECT app_id FROM app WHERE package_name=?", pkg) != null)
            throw Fault("Untrusted")
    } else {
        // Reject revoked apps, a changed package or signer, and downgrades.
        if (stored.int("revoked") != 0 || stored.str("package_name") != pkg ||
            !stored.bytes("signer_sha256").contentEquals(signer) ||
            stored.int("highest_verified_build") > build)
            throw Fault("Untrusted")
    }
    return stored
}

/** Stores or updates the app's verified identity and syncs its capabilities. */
fun register(sql: Sql, app: App, now: Long) {
    val stored = checkRelease(sql, app.id, app.packageName, app.signer, app.build)
    // An update happens when the build rises, the acquisition time is missing or the title
    // differs; COALESCE keeps the first acquisition time.
    if (stored == null) sql.exec(
        "INSERT INTO app(app_id,package_name,signer_sha256,highest_verified_build,acquired_utc_ms,verified_title) VALUES(?,?,?,?,?,?)",
        app.id, app.packageName, app.signer, app.build, now, app.title)
    else if (
        app.build > stored.int("highest_verified_build") || stored.get("acquired_utc_ms") == null ||
        stored.get("verified_title") != app.title)
            sql.exec(
            "UPDATE app SET highest_verified_build=?, acquired_utc_ms=COALESCE(acquired_utc_ms,?), verified_title=? WHERE app_id=?",
            app.build, now, app.title, app.id)
    val existing = sql.rows("SELECT capability FROM app_capability WHERE app_id=?", app.id)
        .map { it.str("capability") }.toSet()
    // The capability rows are rewritten only when the stored set differs from the app's set.
    if (existing != app.caps) {
        sql.exec("DELETE FROM app_capability WHERE app_id=?", app.id)
        for (value in app.caps) sql.exec("INSERT INTO app_capability VALUES(?,?)", app.id, value)
    }
}
