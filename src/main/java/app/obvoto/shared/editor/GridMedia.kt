package app.obvoto.shared.editor

/**
 * A media item placed in the grid, with its crop [fraction], pan offsets, rotation in quarter
 * turns and group. Display geometry is the clip's natural size rotated by [quarterTurns].
 */
data class GridMedia(
    val id: Long,
    val path: String,
    val video: Boolean,
    val width: Int,
    val height: Int,
    val duration: Long,
    var group: Int,
    var fraction: Float = 1f,
    var panX: Float = 0f,
    var panY: Float = 0f,
    var quarterTurns: Int = 0,
) {
    /**
     * Odd turns swap width and height. Kotlin's % keeps the sign, so -1 also counts as odd and
     * swaps.
     */
    val displayWidth get() = if (quarterTurns % 2 == 0) width else height
    val displayHeight get() = if (quarterTurns % 2 == 0) height else width
}
