package app.obvoto.shared.editor

/** Size and scale of the live composition preview, with its panes. */
data class CompositionPreviewViewport(val width: Int = 0, val height: Int = 0, val scale: Float = 1f, val panes: List<CompositionPreviewPane> = emptyList())
