package app.iso.gk.ui.viewer

/** Counts media switches, capped at the point where an ad becomes due. */
class ViewerAdCadence(var switches: Int = 0) {
    val due: Boolean
        get() = switches >= 15

    fun mediaChanged() {
        // Capping at 15 keeps due true until adShown resets the count.
        switches = (switches + 1).coerceAtMost(15)
    }

    fun adShown() {
        switches = 0
    }
}
