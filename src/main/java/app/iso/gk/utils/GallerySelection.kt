package app.iso.gk.utils

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/**
 * State container for multi-select in the gallery.
 *
 * Plain mode toggles individual entries. Range mode remembers the first tapped
 * entry and groups both endpoints plus every visible entry between them when the
 * second endpoint is selected. Every selected key belongs to a group identified
 * by a numeric id.
 */
class GallerySelection {
    /** Selected keys in insertion order, mapped to their group id. */
    private val selected = linkedMapOf<String, Long>()

    /** Groups in creation order, while [rangeBounds] stores each group's endpoints. */
    private val groupOrder = linkedSetOf<Long>()
    private val rangeBounds = linkedMapOf<Long, Pair<String, String>>()
    private var sequence = 0L

    private var rangeModeEnabled = true

    /** When false, every tap is independent and the controller does no range bookkeeping. */
    var rangeMode: Boolean
        get() = rangeModeEnabled
        set(enabled) {
            if (rangeModeEnabled == enabled) return
            rangeModeEnabled = enabled
            rangeAnchor = null
            anchorGroup = null
            notifyChanged()
        }

    /** First selected key of the range currently being filled, or null outside a pending range. */
    private var rangeAnchor: String? = null

    /** Group of the anchor when the anchor is alone in it; reused when the range completes. */
    private var anchorGroup: Long? = null
    private var publishedKeys: Set<String> = emptySet()

    /** Bumped on every change so that Compose readers recompose. */
    private val revision: MutableIntState = mutableIntStateOf(0)

    fun rangeBounds(id: Long): Pair<String, String>? = rangeBounds[id]

    /** First and last key in each range group. */
    val focusKeys: Set<String>
        get() = rangeBounds.values.flatMap { listOf(it.first, it.second) }.toSet()

    /**
     * Returns the key's group only when no other key shares it, so a lone tapped entry's group can
     * be reused when its range completes.
     */
    private fun singletonGroup(key: String): Long? = selected[key]?.takeIf { group -> selected.values.count { it == group } == 1 }

    private fun newGroup(): Long {
        sequence += 1L
        groupOrder += sequence
        return sequence
    }

    /**
     * Drops group ids and bounds that no selected key maps to any more, and bounds whose endpoints
     * have moved into another group. Call it after any removal or regrouping, or groupIds would
     * list empty groups.
     */
    private fun prune() {
        val active = selected.values.toSet()
        groupOrder.retainAll(active)
        rangeBounds.keys.retainAll(active)
        rangeBounds.entries.removeAll { (id, ends) -> (selected[ends.first] ?: id) != id || (selected[ends.second] ?: id) != id }
    }

    fun groupId(key: String): Long? = selected[key]

    val groupIds: List<Long>
        get() = groupOrder.toList()

    /**
     * Reports the keys removed and added since the last publish.
     */
    fun publishChanges(remove: (Set<String>) -> Unit, add: (Set<String>) -> Unit) {
        val current = selected.keys.toSet()
        remove(publishedKeys - current)
        add(current - publishedKeys)
        publishedKeys = current
    }

    var onChanged: (() -> Unit)? = null
        set(value) {
            // A new listener starts from nothing, so the next publishChanges reports every
            // selected key as added.
            publishedKeys = emptySet()
            field = value
        }
    @JvmName("applyOnChanged") fun setOnChanged(listener: (() -> Unit)?) { onChanged = listener }

    val keys: List<String>
        get() = selected.keys.toList()

    private fun notifyChanged() {
        revision.intValue += 1
        onChanged?.invoke()
    }

    private inline fun <T> observe(read: () -> T): T {
        // Reading the revision registers the caller as a snapshot observer.
        revision.intValue
        return read()
    }

    fun size(): Int = observe { selected.size }

    fun hasSelection(): Boolean = observe { selected.isNotEmpty() }

    fun isSelected(key: String): Boolean = observe { selected.containsKey(key) }

    fun toggle(key: String) {
        if (key in selected) {
            selected.remove(key)
            if (selected.isEmpty() || key == rangeAnchor) {
                rangeAnchor = null
                anchorGroup = null
            }
        } else {
            selected[key] = newGroup()
            rangeAnchor = null
            anchorGroup = null
        }
        prune()
        notifyChanged()
    }

    /**
     * Begin a range at [key]. In range mode the first tapped entry becomes the
     * first endpoint; in plain mode this only selects [key].
     */
    fun startRange(key: String) {
        rangeAnchor = key.takeIf { rangeMode }
        anchorGroup = if (rangeMode) singletonGroup(key) else null
        if (key !in selected) {
            val group = newGroup()
            selected[key] = group
            anchorGroup = group.takeIf { rangeMode }
            notifyChanged()
        }
    }

    /**
     * Finish a range at [key] when an anchor is pending, otherwise make [key]
     * the anchor. Outside range mode this toggles [key].
     */
    fun selectRange(key: String, orderedKeys: List<String>) {
        if (!rangeMode) {
            toggle(key)
            return
        }

        val end = orderedKeys.indexOf(key)
        if (end < 0) return

        // indexOf(null) is -1, so having no pending anchor and having an anchor that is not in
        // orderedKeys both start a new anchor below.
        val anchor = orderedKeys.indexOf(rangeAnchor).takeIf { it >= 0 }
        if (anchor != null) {
            // The anchor's solo group is reused. If the anchor already shared a group, the range
            // gets a fresh id.
            val group = anchorGroup ?: newGroup()
            rangeAnchor = null
            anchorGroup = null
            // With anchor at index 5 and end at 2, keys 2..5 are moved into the group, overwriting
            // their earlier groups. prune then drops any group this empties.
            for (i in minOf(anchor, end)..maxOf(anchor, end)) {
                selected[orderedKeys[i]] = group
            }
            rangeBounds[group] = orderedKeys[minOf(anchor, end)] to orderedKeys[maxOf(anchor, end)]
            // A reused group is already in the linked set and keeps its original position.
            groupOrder += group
            prune()
            notifyChanged()
        } else {
            rangeAnchor = key
            anchorGroup = singletonGroup(key)
            if (key !in selected) {
                val group = newGroup()
                selected[key] = group
                anchorGroup = group
                notifyChanged()
            }
        }
    }

    /** Add one entry only when absent. */
    fun select(key: String) {
        if (key !in selected) {
            selected[key] = newGroup()
            notifyChanged()
        }
    }

    /** Puts all [keys] into one new group unless they already share a single group. */
    fun selectAll(keys: Collection<String>) {
        val distinct = keys.toSet()
        if (distinct.isEmpty()) return
        val existing = distinct.map(selected::get).toSet()
        // null means some key is unselected, and a size over 1 means the keys span several groups.
        // Either case regroups all of them.
        if (null in existing || existing.size != 1) {
            val all = newGroup()
            distinct.forEach { selected[it] = all }
            rangeAnchor = null
            anchorGroup = null
            prune()
            notifyChanged()
        }
    }

    /** Replaces the selected set with exactly [keys], de-duplicated and order-insensitive. */
    fun replace(keys: Collection<String>) {
        val desired = keys.toCollection(linkedSetOf())
        if (selected.keys == desired) return

        // Removing through the keys view also removes those entries from the map.
        selected.keys.retainAll(desired)
        var fresh: Long? = null
        desired.forEach { key ->
            if (key !in selected) {
                // All newly added keys share one fresh group. Keys already selected keep their
                // groups.
                if (fresh == null) fresh = newGroup()
                selected[key] = fresh!!
            }
        }

        rangeAnchor = rangeAnchor?.takeIf { it in desired }
        if (rangeAnchor == null) anchorGroup = null
        prune()
        notifyChanged()
    }

    fun removeGroup(id: Long) {
        // False when no key had this id, and then nothing changes or notifies.
        if (!selected.entries.removeAll { it.value == id }) return
        if (rangeAnchor !in selected) {
            rangeAnchor = null
            anchorGroup = null
        }
        prune()
        notifyChanged()
    }

    fun clear() {
        rangeModeEnabled = true
        rangeAnchor = null
        anchorGroup = null
        groupOrder.clear()
        rangeBounds.clear()
        // Range mode is reset above even when this returns, so that reset alone sends no
        // notification.
        if (selected.isEmpty()) return
        selected.clear()
        notifyChanged()
    }
}
