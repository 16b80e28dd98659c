/*
 * Android's package installer, as the host stand-in plays it under Robolectric (whose own session
 * reports success at once): a committed session waits for the user, and report sends the status
 * Android would send to the session's receiver, pending user action with its confirmation intent,
 * then the outcome. Tests opt in with @Config(shadows = [HostInstaller::class]).
 */
package stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class HostInstaller : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed[ReflectionHelpers.getField(this, "sessionId")] = statusReceiver
    }

    companion object {
        val committed = mutableMapOf<Int, IntentSender>()

        fun report(session: Int, status: Int, confirm: Intent? = null) {
            val result = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
            confirm?.let { result.putExtra(Intent.EXTRA_INTENT, it) }
            committed.getValue(session).sendIntent(Host.app, 0, result, null, null)
        }
    }
}
