/*
 * Holds an immutable snapshot of a cache run's progress and outcome; the defaults describe an idle
 * run with all counts at zero, labelled "Ready".
 */
package app.iso.gk.cache

data class CacheRunState(
    val running: Boolean = false,
    val label: String = "Ready",
    val total: Int = 0,
    val done: Int = 0,
    val cleared: Int = 0,
    val skipped: Int = 0,
    val reduction: Long = 0L,
    val results: Map<String, String> = emptyMap(),
    val runId: String = "",
    val finishedAt: Long = 0L,
    val completed: Boolean = false,
    val lifetimeReduction: Long = 0L
)
