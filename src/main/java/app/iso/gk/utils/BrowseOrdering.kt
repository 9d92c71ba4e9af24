/*
 * Orders Browse and picker items by a LibrarySortMode, reading name, size and dates through
 * caller-supplied accessors, and supplies the natural name comparison. sortByBrowseMode builds one
 * comparator per mode from naturalCompare and optional name tie-breaks, and it relies on stable
 * sorting for any remaining ties. naturalCompare walks both strings together, comparing digit runs
 * by numeric value and other characters in lowercase.
 */
package app.iso.gk.utils

/**
 * Shared ordering for Browse/Picker. When sorting by size, items without a size
 * keep their order after the sorted rest.
 */
internal fun <T, D : Comparable<D>> sortByBrowseMode(
    items: Collection<T>,
    mode: LibrarySortMode,
    name: (T) -> String,
    bytes: (T) -> Long?,
    created: (T) -> D?,
    modified: (T) -> D?,
    oldest: (T) -> D? = created,
    sizeNameTies: Boolean = true,
    reverseNameTies: Boolean = false,
    breakModifiedTiesByName: Boolean = false,
): List<T> {
    val byName = Comparator<T> { a, b -> naturalCompare(name(a), name(b)) }
    return when (mode) {
        LibrarySortMode.NAME_ASCENDING -> items.sortedWith(byName)
        // With reverseNameTies the whole ascending result is reversed, so equal names come out in
        // reverse input order; the reversed comparator instead keeps their input order.
        LibrarySortMode.NAME_DESCENDING ->
            if (reverseNameTies) items.sortedWith(byName).reversed() else items.sortedWith(byName.reversed())
        LibrarySortMode.SIZE_ASCENDING -> {
            val bySize = compareBy<T> { bytes(it) }
            val comparator = if (sizeNameTies) bySize.then(byName) else bySize
            // Items without a size are split off only when some exist, because compareBy would put
            // nulls first; for example, sizes 5, null, 2 give 2, 5, null.
            if (items.any { bytes(it) == null }) {
                items.filter { bytes(it) != null }.sortedWith(comparator) +
                    items.filter { bytes(it) == null }
            } else {
                items.sortedWith(comparator)
            }
        }
        LibrarySortMode.SIZE_DESCENDING -> {
            // Filtering here also keeps sizeless items in input order rather than letting the name
            // tie-break reorder them.
            val bySize = compareByDescending<T> { bytes(it) }
            val comparator = if (sizeNameTies) bySize.then(byName) else bySize
            if (items.any { bytes(it) == null }) {
                items.filter { bytes(it) != null }.sortedWith(comparator) +
                    items.filter { bytes(it) == null }
            } else {
                items.sortedWith(comparator)
            }
        }
        // Ascending dates use oldest, which defaults to created, while descending dates always use
        // created; equal dates keep input order.
        LibrarySortMode.DATE_ASCENDING -> items.sortedWith(compareBy(oldest))
        LibrarySortMode.DATE_DESCENDING -> items.sortedWith(compareByDescending(created))
        LibrarySortMode.LAST_MODIFIED_ASCENDING -> items.sortedWith(compareBy(modified).let { if (breakModifiedTiesByName) it.then(byName) else it })
        LibrarySortMode.LAST_MODIFIED_DESCENDING -> items.sortedWith(compareByDescending(modified).let { if (breakModifiedTiesByName) it.then(byName) else it })
    }
}

/** Locale-independent natural order for Browse names: case-insensitive, numeric runs numeric. */
internal fun naturalCompare(left: String, right: String): Int {
    // Lowercasing a single Char does not depend on the locale.
    fun Char.fold(): Char = lowercaseChar()
    fun digitsAt(value: String, start: Int): Int {
        var index = start
        while (index < value.length && value[index].isDigit()) index++
        return index
    }
    // Skips leading zeros but keeps one digit, so a longer significant run is larger. Equal values
    // then put fewer total digits first; for example, "007" against "7" has equal digits, and
    // lengths 3 and 1 put "7" first.
    fun compareNumber(aStart: Int, bStart: Int): Int {
        val aEnd = digitsAt(left, aStart)
        val bEnd = digitsAt(right, bStart)
        var a = aStart
        var b = bStart
        while (a < aEnd - 1 && left[a] == '0') a++
        while (b < bEnd - 1 && right[b] == '0') b++
        val aSignificant = aEnd - a
        val bSignificant = bEnd - b
        if (aSignificant != bSignificant) return aSignificant.compareTo(bSignificant)
        while (a < aEnd && b < bEnd) {
            val digit = left[a].compareTo(right[b])
            if (digit != 0) return digit
            a++
            b++
        }
        return (aEnd - aStart).compareTo(bEnd - bStart)
    }
    var a = 0
    var b = 0
    while (a < left.length && b < right.length) {
        val ac = left[a]
        val bc = right[b]
        val digit = if (ac.isDigit() && bc.isDigit()) compareNumber(a, b) else ac.fold().compareTo(bc.fold())
        if (digit != 0) return digit
        // Equal numbers had identical digit runs, so both indexes jump past them together.
        if (ac.isDigit() && bc.isDigit()) {
            a = digitsAt(left, a)
            b = digitsAt(right, b)
        } else {
            a++
            b++
        }
    }
    // When one string runs out, the one with less left over sorts first; for example, "a" against
    // "a1" gives 0 against 1, so "a" comes first.
    return (left.length - a).compareTo(right.length - b)
}
