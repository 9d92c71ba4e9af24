/*
 * Clusters same-type items into likely duplicates by content fingerprint, name or size, and lists
 * why two items match. groups places items greedily in input order: keys from groupKeys find
 * earlier groups through an inverted index. The first candidate to accept an item takes it;
 * otherwise the item starts a new group.
 */
package app.iso.gk.utils

internal object DuplicateMatchGroups {

    data class Item<T>(
        val value: T,
        val name: String?,
        val type: Int,
        val print: VideoSimilarity.Print
    )

    fun <T> reasons(a: Item<T>, b: Item<T>, content: Boolean = true, metadata: Boolean = true): List<String> {
        if (a.type != b.type) return emptyList()
        val out = ArrayList<String>()
        if (content && VideoSimilarity.matches(a.print, b.print)) out.add("Same content")
        if (metadata && !a.name.isNullOrBlank() && a.name == b.name) out.add("Same name")
        if (metadata && a.print.size >= 0 && a.print.size == b.print.size) out.add("Same size")
        return out
    }

    fun <T> groups(
        items: List<Item<T>>,
        content: Boolean = true,
        metadata: Boolean = true
    ): List<List<T>> {
        val groups = ArrayList<MutableList<Item<T>>>()
        // names, sizes and contentOk run parallel to groups by position; a shared name or size
        // turns null once any member differs.
        val names = ArrayList<String?>()
        val sizes = ArrayList<Long?>()
        val contentOk = ArrayList<Boolean>()
        // Maps each key to the positions of groups holding an item with that key, so only those
        // groups are tested.
        val index = LinkedHashMap<String, MutableSet<Int>>()
        for (item in items) {
            val keys = groupKeys(metadata, content, item)
            // Ascending order lets the earliest-created group win when several would accept the
            // item.
            val candidates = keys.asSequence()
                .flatMap { index[it].orEmpty().asSequence() }
                .distinct()
                .sorted()
            var target: Int? = null
            var targetContent = false
            // Groups joined by content accept only items matching every member's content;
            // other groups are joined on shared name/size or when every member is linked
            // to the item by content or metadata.
            for (candidate in candidates) {
                // A content-joined group is closed to metadata matches: with content off or one
                // mismatching member, the item moves to the next candidate.
                if (contentOk[candidate]) {
                    if (content && groups[candidate].all { VideoSimilarity.matches(it.print, item.print) }) {
                        target = candidate
                        targetContent = true
                        break
                    }
                    continue
                }
                val name = item.name
                // Compares against the group's shared name or size, not each member; negative
                // sizes are stored as null, so they never match here.
                if (metadata && (!name.isNullOrBlank() && names[candidate] == name ||
                        sizes[candidate] == item.print.size)
                ) {
                    target = candidate
                    targetContent = content && groups[candidate].all {
                        VideoSimilarity.matches(it.print, item.print)
                    }
                    break
                }
                var accepted = true
                for (member in groups[candidate]) {
                    val sameContent = content && VideoSimilarity.matches(member.print, item.print)
                    val sameMetadata = metadata && (!member.name.isNullOrBlank() && member.name == item.name ||
                        member.print.size >= 0 && member.print.size == item.print.size)
                    if (sameContent) targetContent = true
                    if (!sameContent && !sameMetadata) {
                        accepted = false
                        break
                    }
                }
                if (accepted) {
                    target = candidate
                    break
                }
                // Clears a flag the rejected candidate may have set, so it cannot carry over to a
                // later group.
                targetContent = false
            }
            val groupIndex = target ?: run {
                groups.add(ArrayList())
                names.add(item.name)
                sizes.add(item.print.size.takeIf { it >= 0 })
                contentOk.add(false)
                groups.lastIndex
            }
            if (targetContent) contentOk[groupIndex] = true
            groups[groupIndex].add(item)
            // Joining a group sharing name x and size 10 with an item named x of size 20 keeps x
            // but nulls the size, so later size-10 items must pass the per-member check.
            if (names[groupIndex] != item.name) names[groupIndex] = null
            if (sizes[groupIndex] != item.print.size) sizes[groupIndex] = null
            keys.forEach { index.getOrPut(it) { LinkedHashSet() }.add(groupIndex) }
        }
        return groups.filter { it.size > 1 }.map { group -> group.map { it.value } }
    }

    /** Lookup keys for [item]: its name and size when [metadata] is set, and when
     * [content] is set an audio marker, its exact-file digest or its content segments. */
    private fun <T> groupKeys(
        metadata: Boolean,
        content: Boolean,
        item: Item<T>
    ): List<String> {
        val out = ArrayList<String>()
        // Prefixing every key with the type keeps items of different types from ever being
        // candidates of each other.
        val scope = "${item.type}:"
        if (metadata && !item.name.isNullOrBlank()) out.add("${scope}name:${item.name}")
        if (metadata && item.print.size >= 0) out.add("${scope}size:${item.print.size}")
        if (!content) return out
        when {
            // All audio items of one type share this single key, so each audio group is a
            // candidate for every later audio item.
            item.print.audio -> out.add("${scope}audio")
            item.print.digest.startsWith("file:") -> out.add(scope + item.print.digest)
            else -> VideoSimilarity.segments(item.print).forEach { out.add(scope + "content:" + it) }
        }
        return out
    }
}
