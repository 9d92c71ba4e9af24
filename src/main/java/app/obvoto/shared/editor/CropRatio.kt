/*
 * Defines the crop aspect ratios with their titles and width and height parts, plus the ordered
 * lists offered for photos and videos.
 */
package app.obvoto.shared.editor

enum class CropRatio(
    val title: String,
    val width: Int = 0,
    val height: Int = 0,
) {
    Free("Free"),
    Square("1:1", 1, 1),
    Portrait("4:5", 4, 5),
    Standard("4:3", 4, 3),
    Wide("16:9", 16, 9),
    Tall("9:16", 9, 16),
    PortraitTwoThree("2:3", 2, 3),
    ;

    /**
     * Free has height 0, so its ratio is null. Otherwise 16:9 gives about 1.778.
     */
    val ratio: Float? get() = if (height == 0) null else width.toFloat() / height

    companion object {
        /** Ratios offered for photos, free first. */
        val photo = listOf(Free, Square, Portrait, Standard, Wide)

        /** Ratios offered for videos, free last. */
        val video = listOf(Wide, Tall, Square, PortraitTwoThree, Portrait, Free)
    }
}
