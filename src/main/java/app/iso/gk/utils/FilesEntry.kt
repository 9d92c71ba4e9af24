package app.iso.gk.utils

/** Counts taps on the Files tab, so the screen knows it was entered anew. */
object FilesEntry {
    @Volatile
    var generation = 0
        private set

    fun tapped() {
        generation++
    }
}
