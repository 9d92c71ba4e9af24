package app.iso.gk.utils

/** Wraps a requested viewer position into the range 0 until count. */
internal object ViewerLoopNavigation {
    /**
     * Adds count only to a negative remainder: -1 with count 5 gives 4, and 7 gives 2.
     */
    fun position(requested: Int, count: Int): Int? =
        if (count <= 0) null else (requested % count).let { it + (count and (((it xor count) and (-it or it)) shr 31)) }
}
