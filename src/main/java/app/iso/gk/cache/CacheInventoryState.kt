/*
 * Immutable screen state for scanning, listing and selecting cached apps.
 */
package app.iso.gk.cache

data class CacheInventoryState(
    val scanning: Boolean = false,
    val apps: List<CacheInventory.App> = emptyList(),
    val selected: Set<String> = emptySet(),
    val message: String = "",
)
