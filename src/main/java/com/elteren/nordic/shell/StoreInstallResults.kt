/*
 * Tracks the one install attempt the store is waiting on and turns its final status into a notice
 * that is shown once. expect starts or clears an attempt, receive consumes each callback, and
 * takeNotice hands the message out only when the screen can show it.
 */
package com.elteren.nordic.shell

import android.content.pm.PackageInstaller

internal class StoreInstallResults {
  private var expected: Int? = null
  private var launched = false
  private var notice: String? = null

  /**
   * Passing null clears the attempt, so every later callback is ignored apart from pending ones,
   * which are discarded.
   */
  fun expect(sessionId: Int?) {
    expected = sessionId
    launched = false
    notice = null
  }

  fun receive(
    sessionId: Int,
    status: Int,
    confirm: () -> Boolean,
    discard: () -> Unit,
  ): Boolean {
    // A pending session is left open only if it is the expected one and confirmation is already
    // launched or confirm succeeds. Any other pending session is discarded; if it was the expected
    // one, the attempt then ends with the generic failure message.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      if (sessionId == expected && (launched || confirm())) {
        launched = true
        return false
      }
      discard()
    }

    // Callbacks for sessions other than the expected one must not complete or replace the
    // active attempt.
    if (sessionId != expected) return false
    // Clearing expected makes any repeat callback for this session a no-op.
    expected = null
    notice =
      when (status) {
        PackageInstaller.STATUS_SUCCESS -> "Android finished. Installed builds are shown below."
        PackageInstaller.STATUS_FAILURE_ABORTED -> "Installation canceled."
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
          "Android blocked installation. Check installer permissions."
        PackageInstaller.STATUS_FAILURE_STORAGE ->
          "Free up space on this console, then try again."
        else -> "Android couldn’t complete the installation."
      }
    return true
  }

  /**
   * The notice is kept while hidden or busy and is cleared once returned.
   */
  fun takeNotice(visible: Boolean, busy: Boolean): String? {
    if (!visible || busy) return null
    return notice.also { notice = null }
  }
}
