/*
 * Tests the Store screen against a StoreServer with three releases, from the listing through
 * download, install and refusal. openStore installs Tempo at build 1 and Climb at build 5, so the
 * listing shows one update, one new game and one installed game. HostInstaller shadows Android's
 * package installer, so a test reports a committed session's status itself. Downloads are cached
 * under store in the cache directory, named by sha256, which apk locates.
 */
package com.elteren.nordic.shell

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Host
import stubs.HostInstaller
import stubs.StoreServer

/** The Store from the console's start, against the store stand-in. */
@Config(shadows = [HostInstaller::class])
class StoreTest : ConsoleTest() {
    private val signer = StoreServer.sha256(Host.CONSOLE_CERT.toByteArray())
    /**
     * 300,000 bytes leave room to resume from a cached part of 100,000.
     */
    private val sprint = StoreServer.Release("nordic.sprint", "Sprint", "com.example.sprint", 3, ByteArray(300_000) { (it % 251).toByte() }, signer)
    private val store = StoreServer().apply {
        releases = listOf(
            StoreServer.Release("nordic.tempo", "Tempo", Host.TEMPO, 2, ByteArray(1000) { 1 }, signer),
            sprint,
            StoreServer.Release("nordic.climb", "Climb", "com.example.climb", 5, ByteArray(1000) { 2 }, signer),
        )
    }.start()

    @After fun closeStore() = store.close()

    private fun openStore() {
        riders("Ann")
        Host.install(Host.TEMPO, 1)
        Host.install("com.example.climb", 5)
        start()
        tap("Store")
        waitFor("Sprint")
    }

    private fun apk(release: StoreServer.Release) = File(Host.app.cacheDir, "store/${release.sha256}.apk")

    @Test fun storeListsTheCatalogsGamesWithTheirStatesAndRefreshGets304() {
        openStore()
        // Tempo at 1 against 2 and Sprint missing need action, while Climb at 5 matches the store,
        // so exactly two Update or Install controls show.
        assertTrue(texts().containsAll(listOf("Tempo", "Build 1  →  2", "Sprint", "Build 3", "Climb", "Installed  ·  Build 5")))
        assertTrue(Host.views(home.window.decorView).count { it.contentDescription == "Update" || it.contentDescription == "Install" } == 2)
        tap("Refresh")
        // The second catalog read gets 304 because nothing changed since the first.
        Host.runUntil { store.log.size == 2 }
        assertEquals(listOf("/v1/catalog/stable.json 200", "/v1/catalog/stable.json 304"), store.log)
    }

    @Test fun installResumesTheDownloadStagesItAndTheGameJoinsTheLibrary() {
        openStore()
        // An earlier download stopped part way.
        apk(sprint).apply { parentFile!!.mkdirs(); writeBytes(sprint.apk.copyOf(100_000)) }
        // Archive info is set for the cached path, so the staged file reads as Sprint build 3
        // signed like the console.
        shadowOf(Host.app.packageManager).setPackageArchiveInfo(apk(sprint).absolutePath, PackageInfo().apply {
            packageName = sprint.packageName
            longVersionCode = 3
            signingInfo = Host.signing(Host.CONSOLE_CERT)
        })
        tap("Install")
        waitFor("Waiting for Android to confirm Sprint…")
        // A 206 reply shows the download went on from the cached part.
        assertTrue(store.log.contains("/v1/apks/${sprint.sha256}.apk 206"))
        // Android's part: the installer asks for confirmation, then reports success.
        val session = HostInstaller.committed.keys.single()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        HostInstaller.report(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(confirm.action, Host.runUntilStarted().action)
        HostInstaller.report(session, PackageInstaller.STATUS_SUCCESS)
        waitFor("Android finished. Installed builds are shown below.")
        // The package is installed here by hand, since the session only reports success.
        Host.install(sprint.packageName, 3)
        tap("Done")
        // The library count rises to three games.
        waitFor("All games  ·  3")
    }

    @Test fun badSignatureAndAlteredDownloadAreRefused() {
        openStore()
        // The reversed bytes no longer match the release's sha256.
        store.served[sprint.sha256] = sprint.apk.reversedArray()
        tap("Install")
        waitFor("Download verification failed. Tap again to start over.")
        // A newer revision with a bad signature is refused when refreshed.
        store.revision = 2
        store.badSignature = true
        tap("Refresh")
        waitFor("Catalog signature or revision rejected.")
    }
}
