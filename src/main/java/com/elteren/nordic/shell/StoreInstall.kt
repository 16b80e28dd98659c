/*
 * Commits or abandons an existing package-installer session chosen by id.
 */
package com.elteren.nordic.shell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

class StoreInstall(private val context: Context, val id: Int) {
    private val installer = context.packageManager.packageInstaller

    fun handoff() {
        val callback = Intent(context, StoreInstallReceiver::class.java)
            .putExtra("com.elteren.nordic.shell.STORE_SESSION", id)
        // From API 31 the PendingIntent must be mutable so the installer can add its status
        // extras.
        val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        // Using id as the request code keeps each session's PendingIntent distinct.
        val pending = PendingIntent.getBroadcast(context, id, callback, flags)
        installer.openSession(id).use { it.commit(pending.intentSender) }
    }

    fun discard() { runCatching { installer.abandonSession(id) } }
}
