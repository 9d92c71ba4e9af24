/*
 * Derives music queue orders: one function follows a successor callback from the current index to
 * list upcoming indices, and the other filters entries and sorts them by the chosen
 * MusicQueueSort.
 */
package app.obvoto.shared.music

fun upcomingMusicIndices(
    current: Int,
    limit: Int = 100,
    next: (Int) -> Int?,
): List<Int> {
    if (current < 0 || limit <= 0) return emptyList()
    return buildList {
        var previous = current
        // Stops as soon as an index repeats, so a cyclic queue can't loop forever.
        val seen = hashSetOf(current)
        while (size < limit) {
            val nextIndex = next(previous) ?: break
            // A negative index also ends the walk, so with next(0)=2 and next(2)=0, starting from
            // current 0 gives [2].
            if (nextIndex < 0 || !seen.add(nextIndex)) break
            add(nextIndex)
            previous = nextIndex
        }
    }
}

fun <T, D : Comparable<D>> musicQueueOrder(
    entries: Iterable<T>,
    sort: MusicQueueSort,
    matches: (T) -> Boolean,
    title: (T) -> String,
    duration: (T) -> D,
): List<T> {
    val filtered = entries.filter(matches)
    // Title sorts ignore case. All sorts are stable, so ties keep their filtered order.
    val byTitle = compareBy<T, String>(String.CASE_INSENSITIVE_ORDER, title)
    return when (sort) {
        MusicQueueSort.Original -> filtered
        MusicQueueSort.TitleAscending -> filtered.sortedWith(byTitle)
        MusicQueueSort.TitleDescending -> filtered.sortedWith(byTitle.reversed())
        MusicQueueSort.Duration -> filtered.sortedBy(duration)
    }
}

/** Queue orders, in the order of the sort dialog's choices. */
enum class MusicQueueSort { Original, TitleAscending, TitleDescending, Duration }
