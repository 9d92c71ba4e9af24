package app.iso.gk.utils

/**
 * The swatches of the brush, text and tint pickers (ARGB). Index 6, red, is the one checked at
 * first, matching the video tint that the filter sheet starts with.
 */
object EditorColorPalette {
    val defaults: List<Int> = listOf(
        0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFF795548, 0xFFE91E63, 0xFFFF9800,
        0xFFFF0000, 0xFFFFEB3B, 0xFF4CAF50, 0xFF00BCD4, 0xFF2196F3, 0xFF9C27B0,
    ).map(Long::toInt)
}
