/*
 * Checks Catalog.verify against envelopes that StoreServer builds, using the public key read from
 * the assets file. One signed catalog is accepted and its single listing is checked field by
 * field. Verify must throw for each of these: a body altered after signing, a different channel, a
 * minimum revision above the catalog's, text after the envelope's JSON, and a listing with an
 * unknown key. The shared store is only read after setup, so its revision of 4 is what the
 * minimum-revision argument is measured against.
 */
package nordic.core

import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.StoreServer

class CatalogTest {
    /**
     * The file holds Base64 text, and the trim removes whitespace such as a final newline, which
     * the basic decoder would reject.
     */
    private val key = Base64.getDecoder().decode(File("src/main/assets/nordic-store-public-key.txt").readText().trim())
    /**
     * Sixty-four hex characters, which come back in the listing as 32 bytes that are all 0xab.
     */
    private val signer = "ab".repeat(32)
    private val store = StoreServer().apply {
        revision = 4
        releases = listOf(StoreServer.Release("nordic.tempo", "Tempo", "com.elteren.nordic.tempo", 2, byteArrayOf(1, 2, 3), signer))
    }

    @Test fun signedCatalogIsAcceptedWithItsListings() {
        // A minimum revision equal to the catalog's own revision of 4 is accepted, while 5 is
        // refused in the next test.
        val catalog = Catalog.verify(store.envelope(), key, "stable", 4)
        assertEquals(4, catalog.revision)
        val listing = catalog.apps.single()
        assertEquals("com.elteren.nordic.tempo", listing.app.packageName)
        assertEquals(2, listing.versionCode)
        // The listing's size is the length of the three payload bytes given to the release.
        assertEquals(3L, listing.size)
        assertArrayEquals(ByteArray(32) { 0xab.toByte() }, listing.app.signer)
        assertEquals(setOf("profile.basic"), listing.app.caps)
    }

    @Test fun badSignatureOtherChannelOlderRevisionAndLooseListingsAreRefused() {
        val envelope = JSONObject(store.envelope())
        val body = Base64.getDecoder().decode(envelope.getString("catalog"))
        // Changing one byte of the decoded body means the original signature no longer matches,
        // even though the envelope keeps its shape.
        body[body.size - 2] = body[body.size - 2].inc()
        val tampered = JSONObject(envelope.toString()).put("catalog", Base64.getEncoder().encodeToString(body)).toString()
        // The minimum revision of 1 lies below the catalog's, so the altered body is the only
        // thing that can cause this refusal.
        assertThrows(Exception::class.java) { Catalog.verify(tampered, key, "stable", 1) }
        assertThrows(Exception::class.java) { Catalog.verify(store.envelope(), key, "beta", 1) }
        assertThrows(Exception::class.java) { Catalog.verify(store.envelope(), key, "stable", 5) }
        assertThrows(Exception::class.java) { Catalog.verify(store.envelope() + " x", key, "stable", 1) }
        // A listing with a key outside the format is refused even when signed.
        val loose = JSONObject(String(Base64.getDecoder().decode(envelope.getString("catalog"))))
        // This body is signed again with StoreServer.sign, so the signature is valid and the extra
        // key is left as the only cause of refusal.
        loose.getJSONArray("apps").getJSONObject(0).put("extra", true)
        val signed = JSONObject()
            .put("catalog", Base64.getEncoder().encodeToString(loose.toString().toByteArray()))
            .put("signature", Base64.getEncoder().encodeToString(StoreServer.sign(loose.toString().toByteArray())))
        assertThrows(Exception::class.java) { Catalog.verify(signed.toString(), key, "stable", 1) }
    }
}
