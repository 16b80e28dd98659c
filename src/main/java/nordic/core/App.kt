/*
 * One verified release of an app: its identity, build, signer digest and granted capabilities.
 * system marks the console's own Home.
 */
package nordic.core

class App(
    val id: String,
    val title: String,
    val packageName: String,
    val build: Int,
    val signer: ByteArray,
    val caps: Set<String>,
    val system: Boolean = false,
) {
    /** Same id, package, build and signer, the signer compared by content. */
    fun sameRelease(other: App): Boolean = id == other.id && packageName == other.packageName &&
        build == other.build && signer.contentEquals(other.signer)

    fun requireCap(cap: String) {
        if (cap !in caps) throw Fault("Denied")
    }
}
