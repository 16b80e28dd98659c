/*
 * Builds wire-format JSON: error objects keyed by a code, and snapshot, which deep-copies request
 * arguments into fresh JSON containers while charging an approximate size against MAX_REQUEST. It
 * throws WireFailure for nesting deeper than 12 levels, for an exhausted budget, or for a value
 * that is not JSON.
 */
package com.elteren.nordic.sdk

import org.json.JSONArray
import org.json.JSONObject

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
