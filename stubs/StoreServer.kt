/*
 * Stand-in for the store's download host, downloads.example, which can't be had here. It serves
 * HTTPS on this machine's port 443 with its own certificate (stubs/store/server.p12; runs trust it
 * through stubs/store/trust.p12, and stubs/hosts maps the name to loopback):
 *   GET /v1/catalog/<channel>.json  the catalog of the APK files it is given, signed with the
 *                                   stand-in's P-256 key (stubs/store/catalog-key.txt), strong ETag, 304
 *   GET /v1/apks/<sha256>.apk       the file, with Range and If-Range (206 or 416)
 * Started with a key id and secret, it checks X-PFP-Time, X-PFP-Key and X-PFP-Sig and answers 401
 * otherwise. The public half of its key is the console's bundled nordic-store-public-key.txt.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StoreServer(
    private val channel: String = "stable",
    private val keyId: String? = null,
    private val secret: ByteArray? = null,
    private val port: Int = 443,
) : Closeable {
    /** One release the store offers: its listing fields and the APK's bytes. */
    class Release(
        val appId: String,
        val title: String,
        val packageName: String,
        val versionCode: Int,
        val apk: ByteArray,
        val signerSha256: String,
        val capabilities: List<String> = listOf("profile.basic"),
        val minSdk: Int = 23,
    ) {
        val sha256 = sha256(apk)
    }

    @Volatile var releases: List<Release> = emptyList()
    @Volatile var revision = 1
    /** Signs the catalog with a signature that doesn't match it. */
    @Volatile var badSignature = false
    /** Bytes served in place of a release's APK, keyed by its SHA-256. */
    val served = mutableMapOf<String, ByteArray>()
    /** Each answered request as "path status". */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    private lateinit var server: HttpsServer

    fun start(): StoreServer {
        val keys = KeyStore.getInstance("PKCS12").apply { File(STUBS, "store/server.p12").inputStream().use { load(it, PASSWORD) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 8)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    /** The signed envelope of the current catalog, as verify expects it. */
    fun envelope(): String {
        val apps = JSONArray()
        for (release in releases) apps.put(JSONObject()
            .put("appId", release.appId).put("title", release.title).put("packageName", release.packageName)
            .put("versionCode", release.versionCode).put("signerSha256", release.signerSha256)
            .put("capabilities", JSONArray(release.capabilities)).put("sha256", release.sha256)
            .put("size", release.apk.size).put("artSha256", sha256(release.title.toByteArray()))
            .put("minSdk", release.minSdk))
        val body = JSONObject().put("channel", channel).put("revision", revision).put("apps", apps).toString()
        // ECDSA signatures differ on every signing, so one catalog keeps the envelope first made for it.
        signed?.takeIf { it.first == body + badSignature }?.let { return it.second }
        val bytes = body.toByteArray()
        return JSONObject()
            .put("catalog", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(sign(if (badSignature) bytes + 0 else bytes)))
            .toString().also { signed = body + badSignature to it }
    }

    private var signed: Pair<String, String>? = null

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod != "GET" -> reply(exchange, 405)
            !authorized(exchange, path) -> reply(exchange, 401)
            path == "/v1/catalog/$channel.json" -> catalog(exchange)
            path.startsWith("/v1/apks/") && path.endsWith(".apk") -> apk(exchange, path.removePrefix("/v1/apks/").removeSuffix(".apk"))
            else -> reply(exchange, 404)
        }
    }

    private fun authorized(exchange: HttpExchange, path: String): Boolean {
        if (keyId == null || secret == null) return true
        val headers = exchange.requestHeaders
        val time = headers.getFirst("X-PFP-Time")?.toLongOrNull() ?: return false
        if (headers.getFirst("X-PFP-Key") != keyId || Math.abs(System.currentTimeMillis() / 1000 - time) > 300) return false
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return headers.getFirst("X-PFP-Sig") == hex(mac.doFinal("GET\n$path\n$time".toByteArray()))
    }

    private fun catalog(exchange: HttpExchange): Int {
        val body = envelope().toByteArray()
        val tag = "\"${sha256(body)}\""
        exchange.responseHeaders.add("ETag", tag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == tag) return reply(exchange, 304)
        return reply(exchange, 200, body)
    }

    private fun apk(exchange: HttpExchange, sha: String): Int {
        val release = releases.firstOrNull { it.sha256 == sha } ?: return reply(exchange, 404)
        val bytes = served[sha] ?: release.apk
        val tag = "\"$sha\""
        exchange.responseHeaders.add("ETag", tag)
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").matchEntire(it) }
        val ifRange = exchange.requestHeaders.getFirst("If-Range")
        if (range == null || (ifRange != null && ifRange != tag)) return reply(exchange, 200, bytes)
        val start = range.groupValues[1].toInt()
        if (start >= bytes.size) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return reply(exchange, 416)
        }
        exchange.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
        return reply(exchange, 206, bytes.copyOfRange(start, bytes.size))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray? = null): Int {
        log += "${exchange.requestURI.path} $status"
        exchange.sendResponseHeaders(status, if (body == null) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
        return status
    }

    companion object {
        val STUBS = File(System.getProperty("nordic.stubs", "stubs"))
        private val PASSWORD = "nordic".toCharArray()

        fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** ECDSA (SHA-256) with the stand-in's catalog key. */
        fun sign(body: ByteArray): ByteArray {
            val encoded = Base64.getDecoder().decode(File(STUBS, "store/catalog-key.txt").readText().trim())
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(encoded))
            return Signature.getInstance("SHA256withECDSA").run { initSign(key); update(body); sign() }
        }
    }
}
