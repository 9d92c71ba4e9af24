/*
 * Groups items that share the same name, size and type, returning only groups of two or more.
 */
package app.iso.gk.utils

internal object DuplicateNameSize {

    data class Key(val name: String, val size: Long, val type: Int)

    /**
     * Blank names and non-positive sizes yield no key.
     */
    fun key(name: String?, size: Long, type: Int): Key? =
        if (name.isNullOrBlank() || size <= 0) null else Key(name, size, type)

    fun <T> groups(items: List<T>, key: (T) -> Key?): List<List<T>> =
        items.mapNotNull { item -> key(item)?.let { it to item } }
            .groupBy({ it.first }, { it.second })
            .values
            .filter { it.size > 1 }
}
