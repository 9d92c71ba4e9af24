/*
 * Collects which selected keys appear at which displayed numbers and adapter rows. It then turns
 * each selection group into a label of number ranges, a first adapter row and a count. Callers
 * pass rows through item, then call summaries. The maps are kept between those calls, and a
 * repeated key counts once.
 */
package app.iso.gk.utils

/**
 * Projects selection groups onto the adapter rows reported through [item].
 */
class SelectionGroupProjection(private val selection: GallerySelection) {
    private data class Group(
        val positions: MutableList<Int> = mutableListOf(),
        var first: Int = -1
    )

    private val groups = linkedMapOf<Long, Group>()
    private val seen = HashSet<String>()
    private val focusKeys = selection.focusKeys
    private val focusPositions = linkedMapOf<String, Pair<Int, Int>>()

    fun item(key: String, number: Int, adapterPosition: Int) {
        if (key in focusKeys) {
            // getOrPut keeps the first row reported for a focus key; later rows for the same key
            // are ignored.
            focusPositions.getOrPut(key) { number to adapterPosition }
        }
        val group = selection.groupId(key) ?: return
        // A key already seen is skipped, so each key adds one number to its group.
        if (seen.add(key)) {
            val projection = groups.getOrPut(group) { Group() }
            projection.positions.add(number)
            if (projection.first < 0) projection.first = adapterPosition
        }
    }

    fun summaries(includeUnpositioned: Boolean = false): List<SelectionGroupSummary> {
        // With the flag set, groups that had no rows reported are summarized by their total key
        // count and get no adapter row.
        val unpositioned = if (includeUnpositioned && selection.groupIds.any { it !in groups }) {
            selection.keys.groupingBy { selection.groupId(it) }.eachCount()
        } else emptyMap()
        return selection.groupIds.mapNotNull { group ->
            groups[group]?.let { summarize(group, it) }
                ?: unpositioned[group]?.let { count -> SelectionGroupSummary(group, count.toString(), null, count) }
        }
    }

    private fun summarize(group: Long, projection: Group): SelectionGroupSummary {
        val ranges = mutableListOf<String>()
        // positions is never empty here, because a Group is only created while a number is being
        // added.
        var start = projection.positions.first()
        var previous = start
        fun append() { ranges.add(if (start == previous) start.toString() else "$start–$previous") }
        for (position in projection.positions.drop(1)) {
            // Consecutive numbers merge into one range, so 3, 4, 5, 8 become "3–5, 8".
            if (position != previous + 1) {
                append(); start = position
            }
            previous = position
        }
        append()
        val bounds = selection.rangeBounds(group)
        val first = bounds?.first?.let(focusPositions::get)
        val last = bounds?.second?.let(focusPositions::get)
        // When range bounds exist, the label spans the focus numbers of the two bound keys in
        // either order. It falls back to the first or last collected number.
        val label = if (bounds == null) {
            ranges.joinToString(", ")
        } else {
            val startPosition = first?.first ?: projection.positions.first()
            val endPosition = last?.first ?: projection.positions.last()
            if (startPosition == endPosition) {
                startPosition.toString()
            } else {
                "${minOf(startPosition, endPosition)}–${maxOf(startPosition, endPosition)}"
            }
        }
        return SelectionGroupSummary(
            group,
            label,
            first?.second ?: projection.first,
            projection.positions.size
        )
    }
}
