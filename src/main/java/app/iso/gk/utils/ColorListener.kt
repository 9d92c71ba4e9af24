package app.iso.gk.utils

/** A tap on a colour swatch; position 0 is the custom colour picker. */
interface ColorListener {
    fun onColorClicked(color: Int, positionSelected: Int)
}
