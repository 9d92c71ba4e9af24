package app.iso.gk.utils

/** Receives the brush dialog's colour, size and opacity as the user changes them. */
interface BrushListener {
    fun onColorChanged(color: Int)
    fun onBrushSizeChanged(size: Float)
    fun onOpacityChanged(opacity: Int)
}
