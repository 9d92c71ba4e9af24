/*
 * Orders requests by a base comparator and breaks its ties by id, with larger ids first because
 * the arguments are swapped.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

internal class ThenIdDescendingComparator<T>(private val base: Comparator<DuplicateScanSession.Request>) : Comparator<DuplicateScanSession.Request> {
    override fun compare(a: DuplicateScanSession.Request, b: DuplicateScanSession.Request): Int {
        val baseCompare = base.compare(a, b)
        if (baseCompare != 0) return baseCompare
        return compareValuesBy(b, a) { it.id }
    }
}
