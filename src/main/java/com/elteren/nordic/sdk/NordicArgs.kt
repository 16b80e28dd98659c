/*
 * Builds argument objects for client calls. Each starts from write(), which stamps a fresh random
 * UUID string as "id", so every builder call yields a new id; the others layer workout, revision,
 * part and label fields on top.
 */
package com.elteren.nordic.sdk

import java.util.UUID
import org.json.JSONObject

object NordicArgs {
    @JvmStatic fun write(): JSONObject = JSONObject().put("id", UUID.randomUUID().toString())

    @JvmStatic fun ride(workout: String, revision: Long): JSONObject =
        write().put("workout", workout).put("revision", revision)

    @JvmStatic fun beginPart(workout: String, revision: Long, label: String, inputMode: String): JSONObject =
        ride(workout, revision).put("label", label).put("inputMode", inputMode)

    @JvmStatic fun mark(workout: String, revision: Long, part: Int, label: String): JSONObject =
        mark(workout, revision, part, label, null)

    /**
     * putOpt leaves out durationMs when it is null, which the four-argument overload relies on.
     */
    @JvmStatic fun mark(workout: String, revision: Long, part: Int, label: String, durationMs: Long?): JSONObject =
        ride(workout, revision).put("part", part).put("label", label).putOpt("durationMs", durationMs)

    @JvmStatic fun saveProgress(schema: Int, expected: Long, body: String): JSONObject =
        write().put("progress", JSONObject().put("schema", schema).put("expected", expected).put("body", body))
}
