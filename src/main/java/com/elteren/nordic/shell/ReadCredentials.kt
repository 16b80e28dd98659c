/*
 * Holds a key id and secret and adds HMAC-signed headers to an HTTPS connection.
 */
package com.elteren.nordic.shell

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection

internal class ReadCredentials(val keyId: String, val secret: ByteArray) {
    // Signs a GET request with an HMAC-SHA256 over method, path and time in seconds.
    fun sign(connection: HttpsURLConnection, path: String) {
        val time = System.currentTimeMillis() / 1_000
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        // The same seconds value goes into X-PFP-Time, so the header and the signed text always
        // agree.
        val text = "GET\n$path\n$time"
        val digest = mac.doFinal(text.toByteArray(Charsets.UTF_8))
        val sig = digest.hex()
        connection.setRequestProperty("X-PFP-Time", time.toString())
        connection.setRequestProperty("X-PFP-Key", keyId)
        connection.setRequestProperty("X-PFP-Sig", sig)
    }
}
