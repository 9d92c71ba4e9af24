package app.obvoto.shared.gestures

/**
 * Counts of zero or less become one; six or more become five.
 */
object FavoriteSongColumns {
    /** Clamps [columns] to between one and five. */
    fun bounded(columns: Int): Int = columns.coerceIn(1, 5)
}
