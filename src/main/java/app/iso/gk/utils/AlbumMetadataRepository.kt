/*
 * Keeps one cached album state of favorite paths and ordered pins. It loads this state lazily from
 * storage, or from the legacy source at revision 0 when storage holds nothing. Every mutator is
 * synchronized and goes through update, which transforms a copy, normalizes it, and writes and
 * bumps the revision only when the content changed. An optional expected revision rejects stale
 * writes.
 */
package app.iso.gk.utils

class AlbumMetadataRepository(
    private val storage: AlbumMetadataStorage,
    private val legacy: () -> Pair<Set<String>, List<String>>
) {
    /**
     * Volatile so that publishedRevision, which takes no lock, sees the state set by synchronized
     * calls. Null means the state is not loaded yet, or was dropped after a failed write.
     */
    @Volatile
    private var current: AlbumMetadataState? = null

    fun publishedRevision(): Long? = current?.revision

    @Synchronized
    fun snapshot(): AlbumMetadataState = load().copyOf()

    private fun load(): AlbumMetadataState {
        current?.let { return it }
        val stored = storage.read()
        if (stored != null) {
            val published = stored.copyOf()
            current = published
            return published
        }
        // This is reached only when storage has no state. The legacy pair is written before it is
        // cached, so a failed write leaves nothing cached.
        val (favorites, pins) = legacy()
        val initial = normalized(0L, favorites, pins)
        storage.write(initial.copyOf())
        current = initial
        return initial
    }

    @Synchronized
    fun mark(paths: Collection<String>, mark: Int, expectedRevision: Long? = null): AlbumMetadataState {
        // Example: with favorites {a} and pins [b], calling mark([a], 2) gives favorites {} and
        // pins [b, a], because new pins are appended in order.
        require(mark in 0..2)
        val target = paths.toSet()
        return update(expectedRevision) { state ->
            val favorites = state.favorites.toMutableSet()
            val pins = state.pins.toMutableList()
            when (mark) {
                // Clear both marks
                0 -> {
                    favorites.removeAll(target)
                    pins.removeAll(target)
                }
                // Mark as favorite
                1 -> {
                    favorites.addAll(target)
                    pins.removeAll(target)
                }
                // Mark as pinned
                2 -> {
                    favorites.removeAll(target)
                    target.forEach { if (!pins.contains(it)) pins.add(it) }
                }
            }
            favorites to pins
        }
    }

    @Synchronized
    fun favorite(paths: Collection<String>, enabled: Boolean): AlbumMetadataState = update(null) { state ->
        val target = paths.toSet()
        val favorites = if (enabled) state.favorites + target else state.favorites - target
        val pins = if (enabled) state.pins.filterNot(target::contains) else state.pins
        favorites to pins
    }

    @Synchronized
    fun pin(paths: Collection<String>, enabled: Boolean): AlbumMetadataState = update(null) { state ->
        val target = paths.toSet()
        val favorites = if (enabled) state.favorites - target else state.favorites
        val pins = if (enabled) (state.pins + target.filterNot(state.pins::contains))
        else state.pins.filterNot(target::contains)
        favorites to pins
    }

    @Synchronized
    fun restore(favorites: Set<String>?, pins: List<String>?, replace: Boolean): AlbumMetadataState = update(null) { state ->
        val restoredFavorites = when {
            // The merged collections may overlap; normalized later drops duplicate pins and any
            // pin that is also a favorite.
            favorites == null -> state.favorites
            replace -> favorites
            else -> state.favorites + favorites
        }
        val restoredPins = when {
            pins == null -> state.pins
            replace -> pins
            else -> state.pins + pins
        }
        restoredFavorites to restoredPins
    }

    /**
     * A path keeps its old value where FolderRenamePaths.rebase returns null.
     */
    @Synchronized
    fun rebase(old: String, new: String): AlbumMetadataState = update(null) { state ->
        state.favorites.map { FolderRenamePaths.rebase(it, old, new) ?: it }.toSet() to
            state.pins.map { FolderRenamePaths.rebase(it, old, new) ?: it }
    }

    private fun update(
        expectedRevision: Long?,
        transform: (AlbumMetadataState) -> Pair<Set<String>, List<String>>
    ): AlbumMetadataState {
        val state = load()
        // A stale caller fails here, before the transform runs, so nothing is written.
        if (expectedRevision != null && expectedRevision != state.revision) {
            throw AlbumMetadataConflict()
        }
        val (favorites, pins) = transform(state.copyOf())
        val next = normalized(state.revision, favorites, pins)
        // The candidate keeps the old revision, so equality means unchanged content. For example,
        // a no-op at revision 3 returns revision 3 without writing.
        if (next == state) return state.copyOf()
        check(state.revision < Long.MAX_VALUE) { "Album metadata revision exhausted" }
        val nextRevision = next.copy(revision = state.revision + 1)
        try {
            storage.write(nextRevision.copyOf())
        } catch (error: Exception) {
            // The next call then reloads from storage instead of trusting this cache.
            current = null
            throw error
        }
        current = nextRevision
        return nextRevision.copyOf()
    }

    // Pins are deduplicated and never also kept as favorites.
    private fun normalized(revision: Long, favorites: Set<String>, pins: List<String>): AlbumMetadataState =
        AlbumMetadataState(
            revision = revision,
            favorites = favorites.toSet(),
            pins = pins.distinct().filterNot(favorites::contains)
        )

    private fun AlbumMetadataState.copyOf(): AlbumMetadataState = copy(
        favorites = favorites.toSet(),
        pins = pins.toList()
    )
}
