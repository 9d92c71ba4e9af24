/*
 * Orders requests by lastRunAt descending; b is passed before a, so larger values come first.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

internal class LastRunAtComparator<T> : Comparator<DuplicateScanSession.Request> {
    override fun compare(a: DuplicateScanSession.Request, b: DuplicateScanSession.Request): Int {
        return compareValuesBy(b, a) { it.lastRunAt }
    }
}
