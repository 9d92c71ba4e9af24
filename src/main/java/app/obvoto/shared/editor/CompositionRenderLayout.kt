package app.obvoto.shared.editor

/** Canvas size and the geometry each pane needs at render time. */
data class CompositionRenderLayout(val width: Int, val height: Int, val panes: Map<Long, CompositionRenderPane>)
