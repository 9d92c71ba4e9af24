/*
 * Keeps the latest search results and opens the duplicate finder sheet over them or over an
 * explicit selection. publish and publishDistinct store a list, with and without removing repeats,
 * and invalidate clears it so that open shows a wait message until new results arrive. open picks
 * the candidates, rejects a missing list or fewer than two items with a short toast, and builds
 * the scope caption shown with the sheet.
 */
package app.iso.gk.utils

import android.widget.Toast
import androidx.fragment.app.Fragment
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.DuplicateFinderSheet
import java.text.NumberFormat

/** Holds the latest search results for opening the duplicate finder. */
class SearchDuplicateScope {

    private var results: List<MediaItemObj>? = null

    fun invalidate() {
        results = null
    }

    fun publish(items: List<MediaItemObj>) {
        // Items are keyed by uri string, or "id:<id>" without a uri, and the first item with each
        // key is kept.
        results = items.distinctBy { it.uri?.toString() ?: "id:${it.id}" }
    }

    /**
     * Stores the list as given, without removing repeats.
     */
    fun publishDistinct(items: List<MediaItemObj>) {
        results = items
    }

    fun open(
        fragment: Fragment,
        title: String,
        query: String,
        letters: Set<String>,
        searching: Boolean,
        selected: List<MediaItemObj>? = null
    ) {
        // Any non-null selection wins over the cached results, even an empty one, which then fails
        // the size check.
        val candidates = selected?.distinctBy { it.uri?.toString() ?: "id:${it.id}" }
            ?: results
        if (candidates == null) {
            Toast.makeText(
                fragment.requireContext(), R.string.search_results_wait, Toast.LENGTH_SHORT
            ).show()
            return
        }
        // At least two items are needed to form a duplicate pair.
        if (candidates.size < 2) {
            Toast.makeText(
                fragment.requireContext(), R.string.search_duplicates_minimum, Toast.LENGTH_SHORT
            ).show()
            return
        }
        // For example, query " cat " with letters {A, B} gives "cat · A, B"; a blank query and no
        // letters give "".
        val criteria = listOfNotNull(
            query.trim().takeIf { it.isNotEmpty() },
            letters.takeIf { it.isNotEmpty() }?.joinToString(", ")
        ).joinToString(" · ")
        val scoped = when {
            selected != null -> fragment.getString(
                R.string.duplicate_selected_scope,
                title,
                NumberFormat.getIntegerInstance().format(candidates.size)
            )
            searching -> "$title · " + fragment.getString(
                R.string.search_duplicates_scope,
                criteria,
                NumberFormat.getIntegerInstance().format(candidates.size)
            )
            else -> title
        }
        DuplicateFinderSheet.open(fragment, candidates, scoped)
    }
}
