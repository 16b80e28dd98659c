/*
 * Commits or abandons an existing package-installer session chosen by id.
 */
package com.elteren.nordic.shell

import android.Manifest
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import nordic.core.Listing

class StoreInstall(private val context: Context, val id: Int) {
    private val installer = context.packageManager.packageInstaller

    fun handoff() {
        val callback = Intent(context, StoreInstallReceiver::class.java)
            .putExtra(EXTRA_STORE_SESSION, id)
        // From API 31 the PendingIntent must be mutable so the installer can add its status
        // extras.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // Using id as the request code keeps each session's PendingIntent distinct.
        val pending = PendingIntent.getBroadcast(context, id, callback, flags)
        installer.openSession(id).use { it.commit(pending.intentSender) }
    }

    fun discard() { runCatching { installer.abandonSession(id) } }
}

/*
 * Decides whether a catalog listing can be installed or updated on this console, and copies a
 * downloaded APK into a PackageInstaller session. storeEntry compares three things: the shell's
 * own signing digest, the listing's signer and identity, and any installed copy. It returns a
 * StoreEntry whose action is set only for Install or Update. checkInstallable turns a missing
 * action into a StoreError. It also rejects a console that is device owner, profile owner or holds
 * INSTALL_PACKAGES, and one whose StoreInstallReceiver is not enabled and unexported. stageInstall
 * checks the archive against the listing, runs checkInstallable before and after the copy, and
 * abandons the session on any failure.
 */

/**
 * Same key string that StoreInstallReceiver reads to tie a status callback to its session.
 */
internal const val EXTRA_STORE_SESSION = "com.elteren.nordic.shell.STORE_SESSION"
const val STORE_TEMPO = "com.elteren.nordic.tempo"

/**
 * cert reads the signer field matching this flag, so the two must stay paired per API level.
 */
private val signatureFlag: Int
    get() =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

/**
 * Returns the SHA-256 of the only signing certificate, or null when there is none or more than
 * one. A null digest never passes the contentEquals checks.
 */
private fun cert(packageInfo: PackageInfo): ByteArray? {
    val signature =
        if (Build.VERSION.SDK_INT >= 28) packageInfo.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") packageInfo.signatures
    return signature?.singleOrNull()?.toByteArray()?.let {
        MessageDigest.getInstance("SHA-256").digest(it)
    }
}

/**
 * Version code as a Long; before API 28 the Int field is widened.
 */
private fun build(packageInfo: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= 28) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    }

/**
 * A null listing means only the tempo package is inspected and nothing can be downloaded.
 */
internal fun storeEntry(
    context: Context,
    listing: Listing?,
    shellCert: ByteArray?,
): StoreEntry {
    fun state(detail: String) = StoreEntry(listing, detail)
    val packageName = listing?.app?.packageName ?: STORE_TEMPO
    // With a listing, its signer digest must equal the shell's own digest.
    if (shellCert == null || (listing != null && !shellCert.contentEquals(listing.app.signer))) {
        return state("Not signed for this console")
    }
    // Each equality is true when the flags disagree. Example: id "nordic.tempo" with package
    // STORE_TEMPO gives true == false, so that check passes; any other id with STORE_TEMPO gives
    // false == false and is rejected.
    if (
        listing != null &&
            ((listing.app.id == "nordic.tempo") == (packageName != STORE_TEMPO) ||
                (listing.app.id == "nordic.home") == (packageName != context.packageName))
    ) {
        return state("App identity doesn’t match this console")
    }

    val packageManager = context.packageManager
    val installed =
        try {
            // A missing package is treated as not installed.
            packageManager.getPackageInfo(packageName, signatureFlag)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    val installedBuild = installed?.let(::build)
    if (installed != null && installedBuild != null) {
        val installedInfo = installed.applicationInfo
        // The installed copy must carry the same digest, and its uid must belong to this package
        // alone. A shared uid yields several names and fails singleOrNull.
        if (
            installed.packageName != packageName ||
                !shellCert.contentEquals(cert(installed)) ||
                installedInfo == null ||
                packageManager.getPackagesForUid(installedInfo.uid)?.singleOrNull() != packageName
        ) {
            return state("Installed copy couldn’t be verified")
        }
        if (!installedInfo.enabled) return state("Disabled in Android")
        // With no listing, only an installed build of 1 counts as current. Example: listing 5 with
        // installed 5 shows Installed; installed 7 shows Not listed; installed 3 falls through to
        // Update.
        val currentBuild = (listing?.versionCode ?: 1).toLong()
        when {
            installedBuild == currentBuild -> return state("Installed  ·  Build $installedBuild")
            listing == null || installedBuild > listing.versionCode ->
                return state("Installed build $installedBuild  ·  Not listed")
        }
    }

    if (listing == null) return state("Not installed  ·  No download available")
    // A size of zero, a negative size, or one above Int.MAX_VALUE is rejected with the same message
    // as a high minSdk.
    if (
        listing.minSdk > Build.VERSION.SDK_INT ||
            listing.size !in 1..Int.MAX_VALUE.toLong()
    ) {
        return state("This release needs a newer console")
    }
    // Only these two branches return a non-null action.
    return if (installedBuild == null) {
        StoreEntry(listing, "Build ${listing.versionCode}", "Install")
    } else {
        StoreEntry(listing, "Build $installedBuild  →  ${listing.versionCode}", "Update")
    }
}

internal fun Context.storeCert(): ByteArray? =
    cert(packageManager.getPackageInfo(packageName, signatureFlag))

internal fun checkInstallable(context: Context, listing: Listing) {
    val entry = storeEntry(context, listing, context.storeCert())
    // A null action means storeEntry found a blocking state, and its detail becomes the error.
    entry.action ?: throw StoreError(entry.detail)
    val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    if (
        policy.isDeviceOwnerApp(context.packageName) ||
            policy.isProfileOwnerApp(context.packageName) ||
            context.packageManager.checkPermission(
                Manifest.permission.INSTALL_PACKAGES,
                context.packageName,
            ) == PackageManager.PERMISSION_GRANTED
    ) {
        throw StoreError("This console can’t request install confirmation.")
    }
    val receiver = ComponentName(context, StoreInstallReceiver::class.java)
    val enabled =
        try {
            context.packageManager.getReceiverInfo(receiver, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }?.let { it.enabled && !it.exported } == true
    if (!enabled) throw StoreError("The private Android installer callback isn’t configured.")
}

internal fun stageInstall(context: Context, listing: Listing, apk: File): StoreInstall {
    val packageManager = context.packageManager
    // Returns null when the file can't be parsed as a package.
    val archive = packageManager.getPackageArchiveInfo(apk.absolutePath, signatureFlag)
    if (
        archive == null ||
            archive.packageName != listing.app.packageName ||
            build(archive) != listing.versionCode.toLong() ||
            archive.sharedUserId != null ||
            !listing.app.signer.contentEquals(cert(archive))
    ) {
        // A mismatched download is deleted before the error is raised.
        apk.delete()
        throw StoreError("Package name, build or signing certificate didn’t match.")
    }

    // Checked before a session exists, so a rejection here leaves nothing to abandon.
    checkInstallable(context, listing)
    val installer = packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(listing.app.packageName)
    params.setSize(listing.size)
    // From API 31, the session always asks the user to confirm.
    if (Build.VERSION.SDK_INT >= 31) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
    }

    val session = installer.createSession(params)
    try {
        installer.openSession(session).use {
            it.openWrite("base.apk", 0, listing.size).use { output ->
                apk.inputStream().use { input ->
                    val buffer = ByteArray(64 shl 10)
                    while (true) {
                        // Runs before every 64 KiB read. Anything it throws reaches the catch below, which
                        // abandons the session.
                        checkStoreActive()
                        val copied = input.read(buffer)
                        if (copied < 0) break
                        output.write(buffer, 0, copied)
                    }
                }
                // Flushes the written bytes to disk before the stream closes.
                it.fsync(output)
            }
        }
        // The signer and device policy can change while the APK is copied, so validate again
        // before handing the session over.
        checkInstallable(context, listing)
        // From here the StoreInstall holds the session id, and the catch no longer abandons it.
        return StoreInstall(context, session)
    } catch (caught: Exception) {
        // Release the staged session before propagating the failure.
        installer.abandonSession(session)
        throw caught
    }
}
