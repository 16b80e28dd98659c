/*
 * Carries one JSON request per binder transaction and holds the session string the service grants
 * on open. request fills in id, op and session, sends the text through transact, and checks a
 * successful open reply before returning it. parse accepts only a single object with nothing after
 * it. close sends a final close and forgets the session.
 */
package com.elteren.nordic.sdk

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class Wire {
    /**
     * Written into every transaction, so the service sees the same binder from this Wire on each
     * call.
     */
    private val token = Binder()
    private var session: String? = null

    fun request(service: IBinder, op: String, request: JSONObject): JSONObject {
        if (!request.has("id")) request.put("id", UUID.randomUUID().toString())
        val id = request.opt("id") as? String
        if (id.isNullOrBlank()) return error("InvalidOperationId")
        request.put("op", op)
        // Every operation except open needs the session from an earlier successful open.
        if (op != "open") request.put("session", session ?: throw WireFailure("Disconnected"))
        val text = request.toString()
        if (text == null) return error("Invalid")
        if (text.length > MAX_REQUEST) return error("TooLarge")
        val response = transact(service, text)
        // Error replies to open are returned unchecked; NordicClient stops on them.
        if (op == "open" && !response.has("error")) {
            session = (response.opt("session") as? String)?.takeIf { it.isNotBlank() }
                ?: throw WireFailure("InvalidResponse")
            if (response.opt("api") != 1) throw WireFailure("Incompatible")
            val capabilities = response.optJSONArray("capabilities") ?: throw WireFailure("InvalidResponse")
            if ((response.opt("appId") as? String).isNullOrBlank() ||
                (0 until capabilities.length()).any { capabilities.opt(it) !is String }
            ) {
                throw WireFailure("InvalidResponse")
            }
        }
        return response
    }

    fun close(service: IBinder) {
        if (session == null) return
        try {
            request(service, "close", JSONObject())
        } catch (e: Exception) {
            // Best effort; the session is dropped either way.
        } finally {
            session = null
        }
    }

    private fun transact(service: IBinder, text: String): JSONObject {
        val call = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            call.writeInterfaceToken("com.elteren.nordic.sdk.v1")
            call.writeStrongBinder(token)
            call.writeString(text)
            // A false return means the service did not handle the call; readException rethrows an
            // exception the service wrote into the reply.
            if (!service.transact(IBinder.FIRST_CALL_TRANSACTION, call, reply, 0)) throw WireFailure("Incompatible")
            reply.readException()
            // Sizes are checked both before and after reading, and any bytes left after the string
            // are rejected.
            if (reply.dataAvail() > 196616) throw WireFailure("TooLarge")
            val response = reply.readString() ?: throw WireFailure("InvalidResponse")
            if (response.length > MAX_REPLY) throw WireFailure("TooLarge")
            if (reply.dataAvail() != 0) throw WireFailure("InvalidResponse")
            return parse(response)
        } finally {
            reply.recycle()
            call.recycle()
        }
    }

    private fun parse(json: String): JSONObject {
        return try {
            val tokener = JSONTokener(json)
            val value = tokener.nextValue() as? JSONObject ?: throw WireFailure("InvalidResponse")
            // nextClean returns the NUL character at the end of input, so any trailing non-space
            // text fails; a literal NUL is refused first because it would look like the end.
            if (json.contains('\u0000') || tokener.nextClean() != '\u0000' ||
                value.has("error") && (value.opt("error") as? String).isNullOrBlank()
            ) {
                throw WireFailure("InvalidResponse")
            }
            value
        } catch (e: JSONException) {
            throw WireFailure("InvalidResponse")
        } catch (e: StackOverflowError) {
            throw WireFailure("InvalidResponse")
        }
    }
}

/*
 * Builds wire-format JSON: error objects keyed by a code, and snapshot, which deep-copies request
 * arguments into fresh JSON containers while charging an approximate size against MAX_REQUEST. It
 * throws WireFailure for nesting deeper than 12 levels, for an exhausted budget, or for a value
 * that is not JSON.
 */
const val MAX_REQUEST = 65_536
private const val MAX_REPLY = 98_304

fun error(code: String): JSONObject = JSONObject().put("error", code)

fun snapshot(args: JSONObject): JSONObject {
    var left = MAX_REQUEST

    // Deep-copies the value while charging its approximate size against the request budget.
    fun copy(value: Any, depth: Int): Any {
        if (depth > 12) throw WireFailure("Invalid")
        // Strings cost their length plus two, and every other value costs one, so the string "ab"
        // spends 4.
        left -= if (value is String) value.length + 2 else 1
        if (left < 0) throw WireFailure("TooLarge")
        return when (value) {
            is JSONObject -> JSONObject().also { result ->
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A key's cost is charged after the budget check above, so a key that overdraws the
                    // budget is caught by the next copy call.
                    left -= key.length + 3
                    result.put(key, copy(value.get(key), depth + 1))
                }
            }
            is JSONArray -> JSONArray().also { result ->
                repeat(value.length()) { index ->
                    result.put(copy(value.get(index), depth + 1))
                }
            }
            is String, is Boolean, JSONObject.NULL,
            is Number -> value
            else -> throw WireFailure("Invalid")
        }
    }

    return copy(args, 0) as JSONObject
}
