/*
 * The console's start in its host, Robolectric: `mvn -B -q test -Dtest=ConsoleStart
 * -Dsurefire.failIfNoSpecifiedTests=false`. It lets HomeActivity run as Android would (see Host),
 * writes target/console.png and prints the texts on the screen.
 */
package stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class ConsoleStart {
    @Test fun start() {
        val console = Host.startConsole().get()
        Host.screenshot(console, File("target/console.png"))
        println("Nordic OS screen (target/console.png):")
        Host.texts(console).forEach { println("  $it") }
    }
}
