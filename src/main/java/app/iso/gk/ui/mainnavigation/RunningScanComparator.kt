/*
 * Orders requests by the companion's isRunningScan result, descending, because b and a are passed
 * in swapped order.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

private class RunningScanComparator<T>(private val companion: DuplicateActivityFragment.Companion) : Comparator<DuplicateScanSession.Request> {
    override fun compare(a: DuplicateScanSession.Request, b: DuplicateScanSession.Request): Int {
        return compareValuesBy(b, a) { companion.isRunningScan(it) }
    }
}
