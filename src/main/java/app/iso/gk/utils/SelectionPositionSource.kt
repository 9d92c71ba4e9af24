package app.iso.gk.utils

/**
 * An adapter that reports where the selected keys stand: visit gets each key with its selection
 * index and its adapter position. Returns the number of rows it covers.
 */
interface SelectionPositionSource {
    fun visitSelectionPositions(keys: Set<String>, visit: (String, Int, Int) -> Unit): Int
}
