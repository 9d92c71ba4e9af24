package app.iso.gk.utils

/** Counts taps on the Favorites tab, so the screen knows it was entered anew and collapses its groups. */
object FavoritesEntry {
    @Volatile
    var generation = 0L
        private set

    fun tapped() {
        generation++
    }
}
