package app.iso.gk.utils

internal object DuplicateMediaKind {

    /**
     * GIFs, found by MIME type ignoring parameters and case or by extension, get 101; types
     * outside 1..3 become 0.
     */
    fun kind(name: String?, mime: String?, mediaType: Int): Int =
        if (mime?.substringBefore(';')?.trim()?.equals("image/gif", true) == true
            || name?.substringAfterLast('.')?.equals("gif", true) == true) {
            101
        } else {
            mediaType.takeIf { it in 1..3 } ?: 0
        }

    /** Splits each group by [kind], keeping only the parts with more than one item. */
    fun <T> split(groups: List<List<T>>, kind: (T) -> Int): List<List<T>> =
        groups.flatMap { group -> group.groupBy(kind).values }.filter { it.size > 1 }
}
