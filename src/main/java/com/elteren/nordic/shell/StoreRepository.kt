/*
 * Keeps a signed store catalog on disk and downloads release APKs that it lists. config reads the
 * distribution settings, either from a strict JSON file in filesDir or from the bundled public key
 * with channel "stable" and no read credentials. refresh fetches the catalog with a conditional
 * request, checks it with Catalog.verify and replaces the saved revision file while holding the
 * catalogFiles lock, and local and cached read that newest file back under the same lock. prepare
 * refreshes again, matches the chosen listing against the fresh catalog, downloads or resumes the
 * APK in cacheDir, and hands it to stageInstall only after its size and SHA-256 match.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.HttpsURLConnection
import nordic.core.Catalog
import nordic.core.Listing

internal class StoreRepository(context: Context) {
    private val app = context.applicationContext

    /**
     * True only when config completes without throwing, so a missing key asset or a malformed
     * distribution file both give false.
     */
    internal fun configured(): Boolean = runCatching(::config).isSuccess

    /**
     * Every failure inside, whether I/O, a JSON error or a failed require, becomes the same
     * StoreError with false as its second argument.
     */
    private fun config(): Distribution = try {
        val file = File(app.filesDir, "distribution.json")
        if (!file.exists()) {
            val publicKey = app.assets.open("nordic-store-public-key.txt")
                .use { it.boundedText(8_192) }.trim()
            return Distribution(publicKey(publicKey), "stable", null)
        }

        val values = LinkedHashMap<String, String>()
        val text = FileInputStream(file).use { input -> input.boundedText(8_192) }
        JsonReader(StringReader(text)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Each value must be a JSON string and each name may appear once; on a duplicate
                // name putIfAbsent returns the earlier value and the require fails.
                require(reader.peek() == JsonToken.STRING && values.putIfAbsent(name, reader.nextString()) == null)
            }
            reader.endObject()
            // Rejects any content after the closing brace.
            require(reader.peek() == JsonToken.END_DOCUMENT)
        }
        // Exactly four distinct names are allowed, and getValue throws when a name is absent, so
        // the file must hold channel, keyId, secret and publicKey and nothing else.
        require(values.size == 4)
        val channel = values.getValue("channel")
        val keyId = values.getValue("keyId")
        val secret = decodeBase64(values.getValue("secret"))
        val publicKey = publicKey(values.getValue("publicKey"))

        require(channel == "stable" || channel == "beta")
        // keyId must be 1 to 64 characters from that set, and the secret must decode to at least
        // 32 bytes.
        require(keyId.matches(Regex("[A-Za-z0-9_-]{1,64}")) && secret.size >= 32)
        Distribution(publicKey, channel, ReadCredentials(keyId, secret))
    } catch (_: Exception) {
        throw StoreError("Store downloads aren’t available on this console.", false)
    }

    // Each catalog file is named by its revision; the highest one is the current catalog.
    private fun latest(config: Distribution): File? {
        val directory = File(app.filesDir, "store/${config.channel}")
        // mkdirs also returns false when the directory already exists, so isDirectory is checked
        // again before failing.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) throw IOException()
        // Names are compared as numbers, so given "7", "12" and "new" the result is "12"; the
        // pending file "new" is never picked.
        return (directory.listFiles() ?: throw IOException())
            .filter { it.name.toIntOrNull() != null }
            .maxByOrNull { it.name.toInt() }
    }

    /**
     * A saved file holds a writeUTF tag followed by the catalog text. The tag is kept only if it
     * matches strongTag, and any read or verification failure returns null instead of throwing.
     */
    private fun saved(config: Distribution, file: File?): Saved? =
        file?.let {
            try {
                DataInputStream(it.inputStream()).use { input ->
                    val tag = input.readUTF().takeIf(strongTag::matches)
                    val value = input.boundedText(MAX_CATALOG)
                    val catalog = Catalog.verify(value, config.key, config.channel, it.name.toInt())
                    // The revision inside the catalog must equal the file name it was stored
                    // under.
                    require(catalog.revision.toString() == it.name)
                    Saved(catalog, value, tag)
                }
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Swallows every error, configuration failures included, and returns null.
     */
    fun cached(): Catalog? = try {
        local()
    } catch (_: Exception) {
        null
    }

    internal fun local(): Catalog? {
        val config = config()
        // Holding catalogFiles keeps this read from running alongside the rename and delete in
        // refresh. It returns null when no file is saved and throws when the newest file fails
        // verification.
        return synchronized(catalogFiles) {
            latest(config)?.let { saved(config, it)?.catalog ?: throw StoreError("Saved catalog could not be verified. Refresh to try again.") }
        }
    }

    private class Saved(val catalog: Catalog, val envelope: String, val tag: String?)

    internal fun refresh(): Catalog = refresh(config())

    private fun refresh(config: Distribution): Catalog {
        val previous = latest(config)
        val old = saved(config, previous)
        return config.get("/v1/catalog/${config.channel}.json") { connection ->
            old?.tag?.let { connection.setRequestProperty("If-None-Match", it) }
            when (config.status(connection)) {
                HttpURLConnection.HTTP_OK -> {}
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    // A 304 is accepted only if a tag was sent and the server repeats that same
                    // ETag.
                    if (old?.tag == null || connection.etag() != old.tag) throw IOException()
                    return@get old.catalog
                }
                else -> throw IOException()
            }
            val value = connection.inputStream.use { it.boundedText(MAX_CATALOG) }
            val catalog = try {
                // The saved file's revision is passed to verify, or 1 when nothing is saved yet.
                val catalog = Catalog.verify(value, config.key, config.channel, previous?.name?.toInt() ?: 1)
                // A catalog that keeps the saved revision must be byte-identical to the saved
                // text.
                require(old == null || catalog.revision != old.catalog.revision || value == old.envelope)
                catalog
            } catch (_: Exception) {
                throw StoreError("Catalog signature or revision rejected.")
            }
            checkStoreActive()

            val directory = File(app.filesDir, "store/${config.channel}")
            val saved = File(directory, catalog.revision.toString())
            // The body goes to "new" first and is synced, so the rename only ever publishes a
            // complete file.
            val pending = File(directory, "new")
            try {
                FileOutputStream(pending).use { output ->
                    DataOutputStream(output).run {
                        // An empty string is stored when there is no ETag; saved later drops it
                        // unless it matches strongTag.
                        writeUTF(connection.etag() ?: "")
                    }
                    output.write(value.toByteArray())
                    output.fd.sync()
                }
                synchronized(catalogFiles) {
                    if (!pending.renameTo(saved)) throw IOException()
                    // When the revision is unchanged the rename targets the same path, so nothing
                    // is deleted.
                    if (previous != saved) previous?.delete()
                }
            } catch (_: IOException) {
                pending.delete()
                throw StoreError("Couldn’t save the catalog. Check available space.")
            }
            catalog
        }
    }

    internal fun prepare(selected: Listing, progress: (String) -> Unit): StoreInstall {
        val config = config()
        val current = refresh(config)
        // The listing must match on every field and be the only match; signer is an array and is
        // compared by content.
        val listing = current.apps.singleOrNull {
            it.app.id == selected.app.id &&
                it.app.packageName == selected.app.packageName &&
                it.app.signer.contentEquals(selected.app.signer) &&
                it.versionCode == selected.versionCode &&
                it.sha256 == selected.sha256
        } ?: throw StoreError("The catalog changed. Choose a release from the updated list.")
        checkInstallable(app, listing)
        require(listing.sha256.matches(Regex("[a-f0-9]{64}")))
        require(listing.size in 1L..Int.MAX_VALUE.toLong())

        val directory = File(app.cacheDir, "store")
        if (!directory.isDirectory && !directory.mkdirs()) throw StoreError("Download storage is unavailable.")
        val apk = File(directory, "${listing.sha256}.apk")
        val markerFile = File(directory, "${listing.sha256}.etag")
        // Removes every other file in the cache directory, leaving only this APK and its marker
        // for resuming.
        directory.listFiles()?.filter { it != apk && it != markerFile }?.forEach { it.delete() }
        // A partial file longer than the listing cannot be resumed, so it must be removed.
        if (apk.length() > listing.size && !apk.delete()) {
            throw StoreError("Couldn’t clear a damaged download.")
        }
        // For example, with a size of 100 MiB and 40 MiB already present, 300 − 40 + 16 = 276 MiB
        // must be free.
        if (directory.usableSpace < 3 * listing.size - apk.length() + 16_777_216) {
            throw StoreError("Free up space on this console before installing.")
        }
        // A file already at full length skips the network and goes straight to verification.
        if (apk.length() < listing.size) download(config, listing, apk, markerFile, progress)

        progress("Verifying download…")
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1_024)
        apk.inputStream().use { input ->
            while (true) {
                checkStoreActive()
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        if (apk.length() != listing.size || digest.digest().hex() != listing.sha256) {
            // Both files are removed, so the next attempt starts from zero.
            apk.delete()
            markerFile.delete()
            throw StoreError("Download verification failed. Tap again to start over.")
        }
        return stageInstall(app, listing, apk)
    }

    private fun download(config: Distribution, listing: Listing, apk: File, markerFile: File, progress: (String) -> Unit) {
        config.get("/v1/apks/${listing.sha256}.apk") { connection ->
            val existing = apk.length()
            // The marker is used only if it is 1 to 130 bytes long and matches strongTag.
            val tag = markerFile.takeIf { it.length() in 1..130 }?.readText()?.takeIf(strongTag::matches)
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=$existing-")
                tag?.let { connection.setRequestProperty("If-Range", it) }
            }
            val expected = listing.size
            val start = when (config.status(connection)) {
                // A full response starts at zero, and the output is opened without append, which
                // truncates the partial file.
                HttpURLConnection.HTTP_OK -> 0L
                HttpURLConnection.HTTP_PARTIAL -> {
                    // For example, with 400 bytes present and 1000 expected, the header must read
                    // exactly "bytes 400-999/1000", and the ETag must match whenever one was sent.
                    if (existing == 0L ||
                        connection.getHeaderField("Content-Range") != "bytes $existing-${expected - 1}/$expected" ||
                        tag != null && connection.etag() != tag
                    ) {
                        throw StoreError("The server returned an unexpected download range.")
                    }
                    existing
                }
                // 416 means the requested range is not satisfiable, so the partial file and its
                // marker are both discarded.
                416 -> {
                    apk.delete()
                    markerFile.delete()
                    throw StoreError("Couldn’t resume. Tap again to restart the download.")
                }
                else -> throw IOException()
            }
            connection.getHeaderField("Content-Length")?.let {
                // When the header is present it must equal the remaining byte count; a response
                // without it passes.
                if (it.toLongOrNull() != expected - start) {
                    throw StoreError("Download size doesn’t match the catalog.")
                }
            }
            connection.inputStream.use { input ->
                FileOutputStream(apk, start > 0).use { output ->
                    markerFile.writeText(connection.etag() ?: "")
                    val buffer = ByteArray(64 * 1_024)
                    var written = start
                    var percent = -1L
                    while (written < expected) {
                        checkStoreActive()
                        // Each read is capped at the remaining byte count, so the file never grows
                        // past the listed size.
                        val count = input.read(buffer, 0, minOf(expected - written, buffer.size.toLong()).toInt())
                        if (count < 0) throw IOException()
                        output.write(buffer, 0, count)
                        written += count
                        // For example, 512 bytes of 1000 gives 51, and progress is reported only
                        // when that whole number changes.
                        val next = 100 * written / expected
                        if (next != percent) {
                            progress("Downloading  ·  $next%")
                            percent = next
                        }
                    }
                    // Any extra byte after the expected length means the body is larger than the
                    // catalog says.
                    if (input.read() >= 0) {
                        apk.delete()
                        throw StoreError("Download exceeded the expected size.")
                    }
                    output.fd.sync()
                }
            }
        }
    }
}

/*
 * Helpers that read and check Store responses: they read a bounded body as UTF-8 while watching
 * for thread interruption, format bytes as hex, parse strict Base64 and P-256 public keys, and
 * pick out strong ETags. The parsers throw on rejected input.
 */
private const val MAX_CATALOG = 1024 * 1024

private const val ORIGIN = "https://store.example"

// Order of the NIST P-256 curve, used to recognise accepted public keys.
private val P256_ORDER = BigInteger(
    "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551",
    16,
)

// A strong (non-weak) quoted ETag of printable ASCII without inner quotes.
internal val strongTag = Regex("\"[!#-~]{1,128}\"")

internal val catalogFiles = Any()

internal fun ByteArray.hex(): String = buildString(size * 2) {
    for (byte in this@hex) {
        // Infix `and` and `shr` group left to right, so this is the high nibble; byte -1 becomes
        // 255, then "ff".
        append("0123456789abcdef"[byte.toInt() and 255 shr 4])
        append("0123456789abcdef"[byte.toInt() and 15])
    }
}

/**
 * Lets long reads stop with InterruptedException once the thread is interrupted.
 */
fun checkStoreActive() {
    if (Thread.currentThread().isInterrupted) throw InterruptedException()
}

internal fun InputStream.boundedText(limit: Int): String {
    val data = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        checkStoreActive()
        // Read at most one byte past the limit so an oversized response is detected.
        val bytes = read(buffer, 0, minOf(buffer.size, limit - data.size() + 1))
        if (bytes < 0) break
        // Because each read may go one byte past the limit, a body of exactly `limit` bytes passes
        // and `limit + 1` bytes fail here.
        if (data.size() + bytes > limit) throw StoreError("The Store response is too large.")
        data.write(buffer, 0, bytes)
    }
    // Malformed UTF-8 throws instead of being replaced.
    return data.toByteArray().decodeToString(throwOnInvalidSequence = true)
}

// Only accepts canonical Base64 that re-encodes to exactly the same text.
internal fun decodeBase64(encoded: String): ByteArray {
    val decoded = Base64.decode(encoded, Base64.NO_WRAP)
    require(Base64.encodeToString(decoded, Base64.NO_WRAP) == encoded)
    return decoded
}

internal fun publicKey(encoded: String): ByteArray {
    val bytes = decodeBase64(encoded)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(bytes))
    // Comparing the re-encoded key with the input rejects alternative encodings of the same key.
    require(key is ECPublicKey && key.params.order == P256_ORDER && key.encoded.contentEquals(bytes))
    return bytes
}

/**
 * Returns null when the header is missing or is a weak "W/" tag.
 */
internal fun HttpsURLConnection.etag(): String? =
    getHeaderField("ETag")?.takeIf(strongTag::matches)
