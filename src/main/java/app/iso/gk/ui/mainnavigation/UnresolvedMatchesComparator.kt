/*
 * Orders requests by DuplicateScanSession.hasUnresolvedMatches, descending, since compareValuesBy
 * receives b before a, so the greater result sorts first.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.utils.DuplicateScanSession

internal class UnresolvedMatchesComparator<T> : Comparator<DuplicateScanSession.Request> {
    override fun compare(a: DuplicateScanSession.Request, b: DuplicateScanSession.Request): Int {
        return compareValuesBy(b, a) { req -> DuplicateScanSession.hasUnresolvedMatches(req) }
    }
}
