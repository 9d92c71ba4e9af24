package app.obvoto.shared.controls

/**
 * Pure [0,1] reduction of a scroll progress value. Anything non-finite maps to 0.
 */
internal fun scrollProgress(value: Float): Float =
    if (value.isFinite()) value.coerceIn(0f, 1f) else 0f
