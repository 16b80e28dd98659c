/*
 * Handles PackageInstaller status broadcasts for store sessions. It ignores intents that lack the
 * store's session tag or name a different session. Otherwise it hands the status to the shared
 * StoreInstallResults, with callbacks that open the confirmation screen through the weakly held
 * StoreScreen or discard the session. When results reports the attempt finished, the screen is
 * told.
 */
package com.elteren.nordic.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.lang.ref.WeakReference

internal class StoreInstallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // -1 marks an untagged intent. A missing EXTRA_SESSION_ID falls back to the tag and still
    // matches.
    val expected = intent.getIntExtra(EXTRA_STORE_SESSION, -1)
    if (expected < 0 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, expected) != expected)
      return
    val status =
      intent.getIntExtra(
        PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE,
      )
    // If the screen is gone, confirm returns false and the session is discarded.
    val screen = owner?.get()
    if (
      results.receive(
        expected,
        status,
        {
          screen != null &&
            screen.confirmInstall(
              expected,
              @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT),
            )
        },
        {
          // Releases only the session this callback belongs to.
          StoreInstall(context, expected).discard()
        },
      )
    ) {
      screen?.installFinished(expected)
    }
  }

  internal companion object {
    var owner: WeakReference<StoreScreen>? = null
    val results = StoreInstallResults()
  }
}
