/*
 * A store catalog checked against the store's P-256 key. The envelope is
 * {"catalog": "<base64 of the catalog JSON>", "signature": "<base64 DER ECDSA-SHA256 over those bytes>"}
 * and the catalog {"channel", "revision", "apps": [listing…]}. verify refuses a bad signature,
 * another channel, an older revision and any listing that does not parse strictly.
 */
package nordic.core

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class Catalog(val revision: Int, val apps: List<Listing>) {
    companion object {
        /** Every capability the console grants; a listing may ask only for these. */
        val supportedCapabilities = setOf(
            "profile.basic", "progress.own", "home.publish", "workout.request", "fitness.week", "bike.observe",
        )
        /**
         * A listing must have exactly these keys; a missing or extra key fails listing's require.
         */
        private val LISTING_KEYS = setOf(
            "appId", "title", "packageName", "versionCode", "signerSha256", "capabilities", "sha256", "size",
            "artSha256", "minSdk",
        )
        /**
         * Exactly 64 lowercase hex characters; uppercase hex or any other length is refused.
         */
        private val HEX = Regex("[0-9a-f]{64}")

        /**
         * The steps run in a fixed order: the envelope is parsed strictly, the signature is
         * checked over the decoded catalog bytes, and only then are those bytes parsed. A bad
         * signature throws Fault("Untrusted"), while the other checks throw from require or from a
         * failed cast.
         */
        fun verify(text: String, publicKey: ByteArray, channel: String, minRevision: Int): Catalog {
            val envelope = strict(text)
            require(envelope.keyNames() == setOf("catalog", "signature"))
            val body = Base64.getDecoder().decode(envelope.get("catalog") as String)
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey))
            val signature = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(body) }
            if (!signature.verify(Base64.getDecoder().decode(envelope.get("signature") as String)))
                throw Fault("Untrusted")
            // throwOnInvalidSequence makes malformed UTF-8 throw instead of being replaced.
            val catalog = strict(body.decodeToString(throwOnInvalidSequence = true))
            require(catalog.keyNames() == setOf("channel", "revision", "apps"))
            require(catalog.get("channel") == channel)
            val revision = catalog.get("revision") as Int
            // An equal revision passes: with minRevision 7, revision 7 is accepted and 6 is
            // refused.
            require(revision >= minRevision)
            val apps = catalog.get("apps") as JSONArray
            // One listing that fails its checks fails the whole catalog.
            return Catalog(revision, (0 until apps.length()).map { listing(apps.get(it) as JSONObject) })
        }

        /**
         * The key names as a set, so comparing it with a set checks that exactly those keys are
         * present.
         */
        private fun JSONObject.keyNames(): Set<String> = keys().asSequence().toSet()

        private fun strict(text: String): JSONObject {
            val tokener = JSONTokener(text)
            val value = tokener.nextValue() as JSONObject
            // After one value, nextClean must report the end of input. NUL anywhere in the text is
            // refused first because it would look like that end, so {"a":1} x fails.
            require('\u0000' !in text && tokener.nextClean() == '\u0000')
            return value
        }

        private fun listing(item: JSONObject): Listing {
            require(item.keyNames() == LISTING_KEYS)
            fun text(key: String) = (item.get(key) as String).also { require(it.isNotBlank()) }
            fun hex(key: String) = text(key).also { require(HEX.matches(it)) }
            val versionCode = item.get("versionCode") as Int
            // size may be an Int or a Long, but a fractional number fails.
            val size = (item.get("size") as Number).also { require(it is Int || it is Long) }.toLong()
            val caps = item.get("capabilities") as JSONArray
            // versionCode becomes both the App's build and the Listing's own versionCode.
            val app = App(
                text("appId"), text("title"), text("packageName"), versionCode,
                hex("signerSha256").hexToByteArray(),
                (0 until caps.length()).map { caps.get(it) as String }.toSet(),
            )
            // minSdk must be an Int, and both digests must pass the HEX check.
            return Listing(app, versionCode, hex("sha256"), size, hex("artSha256"), item.get("minSdk") as Int)
        }
    }
}
