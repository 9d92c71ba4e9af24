package app.obvoto.shared.editor

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf

/**
 * Observable, bounded undo/redo stack.
 *
 * Screens remain responsible for deciding what constitutes a meaningful state
 * and for applying a recalled state.
 */
class EditorHistory<T : Any>(
    initial: T? = null,
    private val limit: Int = Int.MAX_VALUE,
) {
    private val entries = mutableStateListOf<T>().apply {
        if (initial != null) add(initial)
    }
    /**
     * Without an initial value the cursor is -1: current is null and undo is unavailable.
     */
    private val position = mutableIntStateOf(entries.lastIndex)

    init {
        require(limit > 0)
    }

    val current: T? get() = entries.getOrNull(position.intValue)
    val canUndo: Boolean get() = position.intValue > 0
    val canRedo: Boolean get() = position.intValue < entries.lastIndex

    /** Records a new state, discarding any redoable future after the cursor. */
    fun record(value: T) {
        // A value equal to current adds no undo step.
        if (value == current) return
        if (position.intValue + 1 < entries.size) {
            entries.subList(position.intValue + 1, entries.size).clear()
        }
        entries.add(value)
        // Past the limit the oldest entry is dropped; the cursor always ends on the newest.
        if (entries.size > limit) entries.removeAt(0)
        position.intValue = entries.lastIndex
    }

    fun undo(): T? = moveTo(position.intValue - 1)
    fun redo(): T? = moveTo(position.intValue + 1)
    fun rewind(): T? = moveTo(0)

    private fun moveTo(index: Int): T? {
        // An out-of-range index returns null and leaves the cursor where it was.
        val state = entries.getOrNull(index) ?: return null
        position.intValue = index
        return state
    }
}
