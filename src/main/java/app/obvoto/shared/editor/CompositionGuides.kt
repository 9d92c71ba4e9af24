package app.obvoto.shared.editor

/**
 * Outlines and controls are separate lists, and nothing here pairs them.
 */
data class CompositionGuides(
    val outlines: List<CompositionGuideOutline>,
    val controls: List<CompositionGuideControl>,
)
