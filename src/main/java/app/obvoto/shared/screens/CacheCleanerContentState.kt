/*
 * Immutable snapshot of a cache cleaner screen: texts, scan and run flags, progress counts,
 * selection flags, listed apps and an optional result.
 */
package app.obvoto.shared.screens

/**
 * Defaults give an idle screen with zero of one done and Run disabled.
 */
data class CacheCleanerContentState(
    val summary: String = "",
    val detail: String = "",
    val speed: String = "",
    val speedEnabled: Boolean = true,
    val status: String = "",
    val scanning: Boolean = false,
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 1,
    val allSelected: Boolean = false,
    val allEnabled: Boolean = false,
    val runLabel: String = "Run",
    val runEnabled: Boolean = false,
    val apps: List<CacheCleanerAppItem> = emptyList(),
    val result: CacheCleanerResult? = null,
)
