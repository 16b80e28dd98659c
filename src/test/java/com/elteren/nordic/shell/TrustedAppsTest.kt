/*
 * Tests TrustedApps: which installed packages it lists as games and which caller uid it maps to an
 * app. The tests show a package listed when it is Tempo build 1 signed with the console's
 * certificate, when an approval names a build no higher than the installed one, or when a stored
 * store listing has the installed build and asks only for supported capabilities. ids turns each
 * listing into a sorted "id@build" string so results compare as plain lists.
 */
package com.elteren.nordic.shell

import android.os.Process
import nordic.core.App
import nordic.core.Catalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.StoreServer

/** Which installed packages and callers the console trusts. */
@RunWith(RobolectricTestRunner::class)
class TrustedAppsTest {
    private val signer = StoreServer.sha256(Host.CONSOLE_CERT.toByteArray())
    /**
     * installConsole runs as the field is set, right after TrustedApps is built.
     */
    private val trusted = TrustedApps(Host.app).also { Host.installConsole() }

    private fun ids(approvals: List<App> = emptyList()) = trusted.installed(approvals).map { "${it.id}@${it.build}" }.sorted()

    @Test fun tempoBuildOneGetsItsBuiltInEntryOnlyWhenSignedLikeTheConsole() {
        Host.install(Host.TEMPO, 1)
        assertEquals(Catalog.supportedCapabilities, trusted.installed(emptyList()).single().caps)
        // Tempo at build 2, or at build 1 with another certificate, gets no built-in entry.
        Host.install(Host.TEMPO, 2)
        assertEquals(emptyList<String>(), ids())
        Host.install(Host.TEMPO, 1, Host.OTHER_CERT)
        assertEquals(emptyList<String>(), ids())
    }

    @Test fun approvalsHoldOnlyWhileTheInstalledBuildIsNotLower() {
        val approved = App("nordic.sprint", "Sprint", "com.example.sprint", 3, signer.hexToByteArray(), setOf("profile.basic"))
        // The approval names build 3, so installed build 2 is left out until build 3 is installed.
        Host.install("com.example.sprint", 2)
        assertEquals(emptyList<String>(), ids(listOf(approved)))
        Host.install("com.example.sprint", 3)
        assertEquals(listOf("nordic.sprint@3"), ids(listOf(approved)))
    }

    @Test fun listingsMustMatchTheInstalledBuildAndAskOnlyForSupportedCapabilities() {
        StoreServer().start().use { store ->
            store.releases = listOf(
                StoreServer.Release("nordic.sprint", "Sprint", "com.example.sprint", 3, ByteArray(10), signer),
                StoreServer.Release("nordic.spy", "Spy", "com.example.spy", 1, ByteArray(10), signer, listOf("camera.use")),
            )
            // refresh stores the listings while the server is running; the later checks run after
            // use has closed it.
            StoreRepository(Host.app).refresh()
        }
        Host.install("com.example.spy", 1)
        Host.install("com.example.sprint", 2)
        // Spy asks for camera.use, which is not supported, and Sprint's build 2 differs from the
        // listed 3, so neither is listed.
        assertEquals(emptyList<String>(), ids())
        val sprint = Host.install("com.example.sprint", 3)
        assertEquals(listOf("nordic.sprint@3"), ids())
        // A caller is known by its uid, which must belong to that package alone.
        val installed = trusted.installed(emptyList())
        assertEquals("nordic.sprint", trusted.caller(sprint.applicationInfo!!.uid, installed)!!.id)
        // The test process's own uid maps to a system entry.
        assertTrue(trusted.caller(Process.myUid(), installed)!!.system)
        // Once a second package shares the uid, caller returns null for it.
        shadowOf(Host.app.packageManager).setPackagesForUid(sprint.applicationInfo!!.uid, "com.example.sprint", "com.example.other")
        assertNull(trusted.caller(sprint.applicationInfo!!.uid, installed))
    }
}
