package nordic.core

// Canonical live measurement.
data class Frame(
    val source: String,
    val epoch: String,
    val sequence: Long,
    val timeMs: Long,
    val cadenceHalf: Int? = null,
    val watts: Int? = null,
    val speedCenti: Int? = null,
    val resistance: Int? = null,
    val distanceM: Long? = null,
    val valid: Int = 31,
    val simulated: Boolean = false,
)
