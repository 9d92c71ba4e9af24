package app.obvoto.shared.screens

/** The composition editor header: orientation is the label of the current orientation. */
data class CompositionHeaderState(
    val busy: Boolean,
    val canUndo: Boolean,
    val canRedo: Boolean,
    val orientation: String,
    val overlay: Boolean,
    val preview: Boolean,
)
