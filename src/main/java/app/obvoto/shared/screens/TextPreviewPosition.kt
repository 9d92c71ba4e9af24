package app.obvoto.shared.screens

/** The preview's playback position within the composition. */
data class TextPreviewPosition(val currentMillis: Long, val durationMillis: Long)
