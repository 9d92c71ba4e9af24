// Stand-in for androidx.recyclerview:recyclerview-selection (not served by Maven Central): only the
// members the app calls. Maps selection keys to adapter positions and back.
package androidx.recyclerview.selection

abstract class ItemKeyProvider<K : Any>(val scope: Int) {
    abstract fun getKey(position: Int): K?

    abstract fun getPosition(key: K): Int

    companion object {
        /** Keys for every item of the adapter can be given. */
        const val SCOPE_MAPPED = 0

        /** Keys are given only for items that are bound or cached. */
        const val SCOPE_CACHED = 1
    }
}
