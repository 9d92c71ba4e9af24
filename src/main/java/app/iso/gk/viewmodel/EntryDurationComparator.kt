/*
 * Orders entries by their fingerprint duration, shortest first, using compareValues.
 */
package app.iso.gk.viewmodel

class EntryDurationComparator<T> : Comparator<DuplicateFinderViewModel.Entry> {
    override fun compare(a: DuplicateFinderViewModel.Entry, b: DuplicateFinderViewModel.Entry): Int = compareValues(a.fingerprint.duration, b.fingerprint.duration)
}
