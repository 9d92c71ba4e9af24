/*
 * Orders scan requests by a base comparator and falls back to completedAt only when the base
 * reports a tie.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

internal class CompletedAtThenComparator<T>(private val base: Comparator<DuplicateScanSession.Request>) : Comparator<DuplicateScanSession.Request> {
    override fun compare(a: DuplicateScanSession.Request, b: DuplicateScanSession.Request): Int {
        val baseCompare = base.compare(a, b)
        if (baseCompare != 0) return baseCompare
        // Swapped arguments make this fallback descending, so larger completedAt values come
        // first.
        return compareValuesBy(b, a) { it.completedAt }
    }
}
