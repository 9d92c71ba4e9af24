package app.iso.gk.utils

/** Bottom tabs in the order they were last visited, for Back between tabs. */
class TabVisitHistory {
    private val visits = ArrayList<Int>()

    /** Moves [id] to the most recent place; each tab appears once. */
    fun record(id: Int) {
        visits.remove(id)
        visits.add(id)
    }

    /**
     * Leaves [current] and returns the most recently visited tab that is still [visible], else
     * [landing] when it is visible and not current; null when Back should exit.
     */
    fun previous(current: Int, landing: Int, visible: Set<Int>): Int? {
        visits.remove(current)
        visits.retainAll(visible)
        return visits.lastOrNull() ?: landing.takeIf { it != current && it in visible }
    }

    fun snapshot(): IntArray = visits.toIntArray()

    fun restore(saved: IntArray) {
        visits.clear()
        saved.forEach(::record)
    }

    fun clear() = visits.clear()
}
