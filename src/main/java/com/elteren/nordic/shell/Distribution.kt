/*
 * Sends GET requests to the store download host, signed when credentials exist, and turns the HTTP
 * status into a usable code or a StoreError carrying a message for the user. get owns the
 * connection: it configures it, lets read use it and disconnects in finally, so read must finish
 * with the connection before returning. status works on the connection that read receives.
 */
package com.elteren.nordic.shell

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection

internal class Distribution(
    val key: ByteArray,
    val channel: String,
    private val credentials: ReadCredentials?,
) {
    // Opens one GET to the store, signed when credentials are present, and
    // hands the connection to `read`; the connection is closed afterwards.
    @Throws(IOException::class, InterruptedException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun <T> get(path: String, read: (HttpsURLConnection) -> T): T {
        // Runs before any connection opens, so a failure here sends no request.
        checkStoreActive()
        // The path is appended straight after the host, so it must start with a slash.
        val url = URL("https://downloads.example$path")
        val connection = url.openConnection() as HttpsURLConnection
        try {
            // Redirects aren't followed, so a 3xx other than 304 reaches status and becomes a
            // StoreError.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 8000
            connection.readTimeout = 20000
            connection.requestMethod = "GET"
            // Request the body without any content encoding.
            connection.setRequestProperty("Accept-Encoding", "identity")
            credentials?.sign(connection, path)
            return read(connection)
        } finally {
            connection.disconnect()
        }
    }

    // Returns the status when the caller can use it; any other status ends
    // the read with a message meant for the user.
    fun status(connection: HttpsURLConnection): Int {
        val code = connection.responseCode
        when {
            code == HttpURLConnection.HTTP_OK ||
                code == HttpURLConnection.HTTP_PARTIAL ||
                code == HttpURLConnection.HTTP_NOT_MODIFIED -> return code

            // Unsigned requests get a retry-later message; signed ones point at the clock and
            // Store setup.
            code == HttpURLConnection.HTTP_UNAUTHORIZED ||
                code == HttpURLConnection.HTTP_FORBIDDEN -> throw StoreError(
                if (credentials == null) {
                    "Store downloads aren\u2019t available right now. Try again later."
                } else {
                    "Access denied. Check the console clock and Store setup."
                },
            )

            // Range not satisfiable is left to the caller.
            code == 416 -> return code

            else -> throw StoreError(
                "Store unavailable (HTTP $code). Try again later."
            )
        }
    }
}
