/*
 * Stand-in for the Android host under Robolectric. It does only Android's part: installs packages
 * with their signing certificate and uid, serves CoreService's binder to binds, delivers package
 * broadcasts, and runs the main looper while the app's own threads work. Nothing of the app is
 * replaced.
 */
package stubs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elteren.nordic.shell.CoreService
import com.elteren.nordic.shell.HomeActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

object Host {
    const val SHELL = "com.elteren.nordic.shell"
    const val TEMPO = "com.elteren.nordic.tempo"
    /** The certificate the console and its games are signed with. */
    val CONSOLE_CERT = Signature("3082010a0282010100c0ffee0123456789abcdef".repeat(4))
    val OTHER_CERT = Signature("3082010a0282010100badbad0123456789abcdef".repeat(4))
    private var nextUid = 20_000
    private const val COMPONENTS = PackageManager.GET_ACTIVITIES or PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS

    val app get() = RuntimeEnvironment.getApplication()

    /** Installs (or replaces) a package the way Android would, with one signer and its own uid. */
    fun install(
        name: String,
        build: Long,
        cert: Signature = CONSOLE_CERT,
        uid: Int = if (name == SHELL) Process.myUid() else nextUid++,
    ): PackageInfo {
        // The console keeps the components its manifest declares.
        val info = (if (name == SHELL) app.packageManager.getPackageInfo(SHELL, COMPONENTS) else PackageInfo()).apply {
            packageName = name
            longVersionCode = build
            applicationInfo = (applicationInfo ?: ApplicationInfo()).apply {
                packageName = name
                this.uid = uid
                enabled = true
                flags = flags or ApplicationInfo.FLAG_INSTALLED
            }
            signingInfo = signing(cert)
            @Suppress("DEPRECATION")
            signatures = arrayOf(cert)
        }
        shadowOf(app.packageManager).installPackage(info)
        shadowOf(app.packageManager).setPackagesForUid(uid, name)
        if (name != SHELL) {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name)
            shadowOf(app.packageManager).addResolveInfoForIntent(launch, android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply {
                    packageName = name
                    this.name = "$name.MainActivity"
                    applicationInfo = info.applicationInfo
                    exported = true
                }
            })
        }
        if (name != SHELL) app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$name")))
        return info
    }

    fun signing(cert: Signature): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(cert))
    }

    /** Signs the console itself, as an installed app is. */
    fun installConsole() = install(SHELL, 1)

    /** Creates the real CoreService and hands its binder to every bind of it. */
    fun startCore(): ServiceController<CoreService> {
        val controller = Robolectric.buildService(CoreService::class.java).create().also { core = it }
        val binder: IBinder = controller.get().onBind(Intent())
        serve(ComponentName(SHELL, CoreService::class.java.name), binder)
        return controller
    }

    private var core: ServiceController<CoreService>? = null
    val service: CoreService get() = core!!.get()

    /** Once every client has unbound, Android tells the service so. */
    fun unbound() {
        runUntil(10) { shadowOf(app).boundServiceConnections.isEmpty() }
        service.onUnbind(Intent())
    }

    /** Destroys the service, as Android does once nothing needs it. */
    fun stopCore() {
        core?.destroy()
        core = null
        // The app's clients unbind from their own threads; they finish before the next start.
        runUntil(10) { shadowOf(app).boundServiceConnections.isEmpty() }
    }

    /**
     * Starts the console as Android would: the console package signed and installed, CoreService
     * created and bound, HomeActivity launched, and the main looper run until its first screen is
     * drawn.
     */
    fun startConsole(): ActivityController<HomeActivity> {
        installConsole()
        startCore()
        val console = Robolectric.buildActivity(HomeActivity::class.java).setup()
        runUntil { texts(console.get()).isNotEmpty() && "Opening Nordic OS…" !in texts(console.get()) }
        return console
    }

    /** The texts the screen shows, in drawing order. */
    fun texts(activity: Activity): List<String> = views(activity.window.decorView)
        .filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Draws the screen into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The next activity the app started, as Android saw it. */
    fun runUntilStarted(): Intent {
        var started: Intent? = null
        runUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    /** Hands binder to every bind of that component. */
    fun serve(component: ComponentName, binder: IBinder) {
        // As on Android, unbinding doesn't report the service disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, binder)
    }

    /** Runs the main looper, letting real time pass for the app's threads, until done holds. */
    fun runUntil(seconds: Long = 20, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // The app's clock moves with real time, so its delayed work and polls run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for the console" }
            Thread.sleep(10)
        }
    }
}
