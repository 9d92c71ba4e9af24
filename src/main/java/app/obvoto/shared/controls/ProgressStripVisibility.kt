package app.obvoto.shared.controls

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Dismissioni per-id: un id nascosto non compare più finché non viene
 * dimenticato; [retain] con il set degli id attivi rimuove gli altri.
 *
 * @property hidden id nascosti.
 */
class ProgressStripVisibility {

    /**
     * Used as a set; a snapshot state map so composables reading visible recompose when an id is
     * hidden or forgotten.
     */
    private val hidden: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** Item visibili: non nascosti e non in [expanded]. */
    fun visible(items: List<ProgressStripItem>, expanded: Set<String> = emptySet()): List<ProgressStripItem> =
        items.filter { it.id !in expanded && it.id !in hidden }

    /** Nasconde [id]. */
    fun hide(id: String) {
        hidden[id] = true
    }

    /** Dimentica che [id] era nascosto. */
    fun forget(id: String) {
        hidden.remove(id)
    }

    /** Rimuove dal set gli id nascosti non più presenti in [active]. */
    fun retain(active: Set<String>) {
        // Keys are copied first because forget removes entries from the map being iterated.
        hidden.keys.toList().filter { it !in active }.forEach { forget(it) }
    }
}
