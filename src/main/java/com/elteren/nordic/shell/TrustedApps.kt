/*
 * Decides which installed packages, and which calling uid, the shell will treat as hosted apps by
 * checking each against the shell's own installed identity. observe reads a package's uid, version
 * code and SHA-256 certificate digest from PackageManager into a Release. external checks that
 * Release against the shell's own, a previously approved App and a store Listing, and returns the
 * App to use or null. installed runs this over the union of Tempo, listed and approved names,
 * while caller maps one uid to one approved package. Every failure, including exceptions, yields
 * null or an empty list rather than throwing.
 */
package com.elteren.nordic.shell

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import nordic.core.App
import nordic.core.Catalog
import nordic.core.Listing
import java.security.MessageDigest

class TrustedApps(context: Context) {
    private val host = context.applicationContext
    private val pm: PackageManager = host.packageManager
    private val store by lazy { StoreRepository(host) }

    fun caller(uid: Int, installed: List<App>): App? {
        val self = shellRelease() ?: return null
        // The shell's own uid gets a built-in home App carrying the shell's build and signer.
        if (uid == Process.myUid()) return App("nordic.home", "Free Ride", SHELL_PACKAGE, self.build, self.signer, Catalog.supportedCapabilities, true)
        // singleOrNull rejects uids shared by several packages as well as unknown ones.
        val name = lookup { pm.getPackagesForUid(uid)?.singleOrNull() } ?: return null
        if (name == SHELL_PACKAGE) return null
        val trusted = installed.singleOrNull { it.packageName == name } ?: return null
        // With an empty catalog only the approved entry or the Tempo fallback can come back from
        // external.
        return external(name, self, emptyMap(), trusted, uid)
    }

    fun installed(approvals: List<App>): List<App> {
        val self = shellRelease() ?: return emptyList()
        val catalog = listings()
        val granted = approvals.associateBy { it.packageName }
        // Example: listings {a} and approvals {a, b} give {tempo, a, b}; the set drops duplicates
        // and the shell's own name is removed.
        val names = setOf(TEMPO_PACKAGE, *catalog.keys.toTypedArray(), *granted.keys.toTypedArray()) - SHELL_PACKAGE
        return names.mapNotNull { external(it, self, catalog, granted[it]) }
    }

    private fun listings(): Map<String, Listing> = lookup { store.cached()?.apps?.associateBy { it.app.packageName } } ?: emptyMap()

    private fun external(name: String, self: Release, catalog: Map<String, Listing>, trusted: App?, uid: Int? = null): App? {
        val release = observe(name) ?: return null
        // A caller's package must still run under the uid that asked.
        if (uid != null && release.uid != uid) return null
        if (!release.signer.contentEquals(self.signer)) return null
        val listed = catalog[name]
        if (trusted != null) {
            // An installed build lower than the approved one, or a changed signer, voids the
            // approval.
            if (trusted.build > release.build || !trusted.signer.contentEquals(release.signer)) return null
            // The catalog must not map this package to a different app id than the approved one.
            if (listed != null && listed.app.id != trusted.id) return null
            // Keep the approved entry unless the catalog lists exactly the installed build.
            if (release.build == trusted.build && (listed == null || listed.versionCode != release.build)) return trusted
        }
        // Tempo at build 1 gets a built-in entry when the catalog does not list version 1.
        if (name == TEMPO_PACKAGE && release.build == 1 && (listed == null || listed.versionCode != 1)) {
            return App("nordic.tempo", "Tempo", TEMPO_PACKAGE, 1, release.signer, Catalog.supportedCapabilities)
        }
        val app = listed?.app ?: return null
        // A listing is accepted only if it is not a system app or home, is Tempo exactly when the
        // package is Tempo, fits this SDK, matches the installed build and signer, and needs only
        // supported capabilities.
        return app.takeUnless { it.system || it.id == "nordic.home" || (it.id == "nordic.tempo") != (name == TEMPO_PACKAGE) || listed.minSdk > Build.VERSION.SDK_INT || listed.versionCode != release.build || app.build != release.build || !app.signer.contentEquals(release.signer) || !Catalog.supportedCapabilities.containsAll(app.caps) }
    }

    /**
     * Null unless the running app is the shell package itself and observes its own process uid.
     */
    private fun shellRelease(): Release? = if (host.packageName != SHELL_PACKAGE) null else observe(SHELL_PACKAGE)?.takeIf { it.uid == Process.myUid() }

    private fun observe(name: String): Release? {
        return try {
            @Suppress("DEPRECATION")
            val flag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
            val info = pm.getPackageInfo(name, flag)
            // checkNotNull throws on a name mismatch, a shared user id or a disabled app, which
            // the catch below turns into null.
            val application = checkNotNull(info.applicationInfo?.takeIf { info.packageName == name && info.sharedUserId == null && it.enabled })
            if (pm.getPackagesForUid(application.uid)?.singleOrNull() != name) return null
            val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            // Rejects zero, negative and over-Int codes, so toInt below cannot lose bits.
            if (code !in 1..Int.MAX_VALUE.toLong()) return null
            @Suppress("DEPRECATION")
            val certificates = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures
            // Exactly one non-empty signing certificate is required; multiple signers are
            // rejected.
            val signature = certificates.orEmpty().singleOrNull()?.takeIf { it.toByteArray().isNotEmpty() } ?: return null
            // The signer is identified by the SHA-256 digest of its only signing certificate.
            Release(application.uid, code.toInt(), MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Turns any exception from block into null so lookups never throw.
     */
    private inline fun <T> lookup(block: () -> T?): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

    /**
     * signer is an array, so the code compares it with contentEquals rather than relying on
     * data-class equality.
     */
    private data class Release(val uid: Int, val build: Int, val signer: ByteArray)
}

/*
 * Holds the shell's and Tempo's package names used in trust checks.
 */
internal const val SHELL_PACKAGE = "com.elteren.nordic.shell"

internal const val TEMPO_PACKAGE = "com.elteren.nordic.tempo"
