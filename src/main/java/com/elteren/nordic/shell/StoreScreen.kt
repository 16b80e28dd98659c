/*
 * The Store screen, drawn on its own HomeDeck. It lists the signed catalog's games through
 * storeEntry (Tempo's built-in entry when the catalog lacks it), refreshes the catalog, and for
 * Install or Update asks Core's canInstall, downloads and stages the release off the main thread
 * with StoreRepository.prepare, then hands the session to Android. StoreInstallReceiver reaches
 * the shown screen through owner to open Android's confirmation and to report the result. Back
 * and Done leave through onDone and interrupt a download in progress.
 */
package com.elteren.nordic.shell

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.elteren.nordic.sdk.NordicClient
import com.elteren.nordicui.KeyStyle
import com.elteren.nordicui.Nordic
import java.lang.ref.WeakReference
import nordic.core.Catalog
import org.json.JSONObject

internal class StoreScreen(
    private val activity: Activity,
    private val client: NordicClient,
    private val onDone: () -> Unit,
) {
    private val console = HomeConsole(activity)
    private val deck get() = console.deck
    private val main = Handler(Looper.getMainLooper())
    private val repository = StoreRepository(activity)
    private var visible = false
    private var busy = false
    private var worker: Thread? = null
    private var entries = emptyList<StoreEntry>()
    private var page = 0
    private var notice = ""

    fun show() {
        visible = true
        StoreInstallReceiver.owner = WeakReference(this)
        activity.setContentView(console)
        // The saved catalog is shown first; without one the catalog is fetched.
        work("Loading the Store…", { _ -> repository.local() ?: repository.refresh() }) { catalog ->
            load(catalog)
            notice = StoreInstallReceiver.results.takeNotice(visible, busy).orEmpty()
        }
    }

    /** Opens Android's confirmation for the session the Store is waiting on. */
    fun confirmInstall(sessionId: Int, intent: Intent?): Boolean {
        if (!visible || intent == null) return false
        return runCatching { activity.startActivity(intent) }.isSuccess
    }

    /** The install attempt ended: entries are read again and its notice shown. */
    fun installFinished(sessionId: Int) {
        if (!visible) return
        busy = false
        load(runCatching { repository.local() }.getOrNull())
        notice = StoreInstallReceiver.results.takeNotice(visible, busy).orEmpty()
        draw()
    }

    private fun leave() {
        if (!visible) return
        visible = false
        worker?.interrupt()
        if (StoreInstallReceiver.owner?.get() === this) StoreInstallReceiver.owner = null
        onDone()
    }

    private fun load(catalog: Catalog?) {
        val cert = runCatching { activity.storeCert() }.getOrNull()
        val listed = catalog?.apps.orEmpty().map { storeEntry(activity, it, cert) }
        entries = if (listed.any { it.listing?.app?.packageName == STORE_TEMPO }) listed
        else listOf(storeEntry(activity, null, cert)) + listed
    }

    /**
     * Runs task on a worker thread with progress shown as the notice; done runs on the main thread
     * while the screen is still shown. A StoreError's notice is shown as it is.
     */
    private fun <T> work(progress: String, task: ((String) -> Unit) -> T, done: (T) -> Unit) {
        busy = true
        notice = progress
        draw()
        worker = Thread {
            val result = runCatching { task { text -> main.post { if (visible && busy) { notice = text; draw() } } } }
            main.post {
                if (!visible) return@post
                busy = false
                result.onSuccess(done).onFailure {
                    notice = (it as? StoreError)?.notice ?: "Couldn’t reach the Store. Try again later."
                }
                draw()
            }
        }.apply { start() }
    }

    private fun install(entry: StoreEntry) {
        val listing = entry.listing ?: return
        if (busy) return
        busy = true
        val args = JSONObject()
            .put("appId", listing.app.id)
            .put("packageName", listing.app.packageName)
            .put("signerSha256", listing.app.signer.hex())
            .put("versionCode", listing.versionCode)
        client.call("canInstall", args) { reply ->
            if (!visible) return@call
            busy = false
            when (reply.optString("error")) {
                "" -> work("Preparing ${listing.app.title}…", { progress -> repository.prepare(listing, progress) }) { install ->
                    StoreInstallReceiver.results.expect(install.id)
                    busy = true
                    notice = "Waiting for Android to confirm ${listing.app.title}…"
                    runCatching(install::handoff).onFailure {
                        StoreInstallReceiver.results.expect(null)
                        install.discard()
                        busy = false
                        notice = "Android couldn’t start the installation."
                    }
                }
                "Busy" -> { notice = "Save & end before installing games."; draw() }
                "NoProfile" -> { notice = "Create a rider before installing games."; draw() }
                else -> { notice = "This release can’t be installed on this console."; draw() }
            }
        }
    }

    private fun draw() {
        if (!visible) return
        deck.reset()
        deck.key("Back", 80, 26, 246, 110, icon = "back") { leave() }
        deck.label("Store", 364, 26, 500, 110, 52, true)
        deck.key("Refresh", 1160, 26, 400, 110, icon = "download", enabled = !busy) {
            if (!busy) work("Checking the catalog…", { _ -> repository.refresh() }, ::load)
        }
        deck.key("Done", 1596, 26, 244, 110, KeyStyle.ORANGE) { leave() }
        deck.label(notice, 80, 150, 1760, 70, 36, true, Nordic.dim)
        val pages = maxOf(1, (entries.size + 3) / 4)
        page = page.coerceIn(0, pages - 1)
        entries.drop(page * 4).take(4).forEachIndexed { index, entry -> row(entry, 236 + index * 152) }
        deck.pager(page, pages) { step -> page += step; draw() }
    }

    private fun row(entry: StoreEntry, y: Int) {
        val app = entry.listing?.app
        deck.put(View(activity).apply { background = GameCover(app?.id ?: "nordic.tempo") }, 80, y, 132, 132)
        deck.label(app?.title ?: "Tempo", 244, y + 8, 1040, 70, 46, true)
        deck.label(entry.detail, 244, y + 78, 1040, 50, 32, color = Nordic.dim)
        val action = entry.action
        if (action != null) deck.key(action, 1440, y + 8, 400, 120, KeyStyle.ORANGE, "download", enabled = !busy) {
            install(entry)
        }
    }
}
