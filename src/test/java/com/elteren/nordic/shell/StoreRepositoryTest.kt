/*
 * Tests StoreRepository against a local StoreServer: catalog reads are signed with the secret from
 * distribution.json and refused with a 401 when that secret differs, and a partial download the
 * server cannot continue is deleted. Each test writes distribution.json into the app's files
 * directory before building a repository, and the server is closed after each test.
 */
package com.elteren.nordic.shell

import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import stubs.StoreServer

/** Signed store reads and resumed downloads against the store stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreRepositoryTest {
    private val secret = ByteArray(32) { it.toByte() }
    private val signer = StoreServer.sha256(Host.CONSOLE_CERT.toByteArray())
    private val sprint = StoreServer.Release("nordic.sprint", "Sprint", "com.example.sprint", 3, ByteArray(4000) { it.toByte() }, signer)
    /**
     * The server gets the same channel and key id that distribution writes, so a request fails
     * only when a test passes another secret.
     */
    private val store = StoreServer(channel = "beta", keyId = "console-1", secret = secret).apply { releases = listOf(sprint) }.start()

    @After fun close() = store.close()

    private fun distribution(secret: ByteArray) = File(Host.app.filesDir, "distribution.json").writeText(JSONObject()
        .put("channel", "beta").put("keyId", "console-1")
        .put("secret", Base64.getEncoder().encodeToString(secret))
        .put("publicKey", File("src/main/assets/nordic-store-public-key.txt").readText().trim()).toString())

    @Test fun signedRequestsAreAcceptedAndAWrongSecretIsDenied() {
        distribution(secret)
        assertEquals("com.example.sprint", StoreRepository(Host.app).refresh().apps.single().app.packageName)
        // A different secret makes the catalog read fail, and the server logs a 401 for its path.
        distribution(ByteArray(32) { 9 })
        val denied = assertThrows(StoreError::class.java) { StoreRepository(Host.app).refresh() }
        assertEquals("Access denied. Check the console clock and Store setup.", denied.notice)
        assertEquals("/v1/catalog/beta.json 401", store.log.last())
    }

    @Test fun anUnresumableDownloadIsDiscarded() {
        Host.installConsole()
        distribution(secret)
        val repository = StoreRepository(Host.app)
        val listing = repository.refresh().apps.single()
        // The server now holds 2,000 bytes while 3,000 are already cached, so the download cannot
        // go on from the cached length.
        store.served[sprint.sha256] = sprint.apk.copyOf(2000)
        val partial = File(Host.app.cacheDir, "store/${sprint.sha256}.apk").apply { parentFile!!.mkdirs(); writeBytes(sprint.apk.copyOf(3000)) }
        val refused = assertThrows(StoreError::class.java) { repository.prepare(listing) {} }
        assertEquals("Couldn’t resume. Tap again to restart the download.", refused.notice)
        // The cached part is deleted so the next tap downloads from the start.
        assertFalse(partial.exists())
    }
}
