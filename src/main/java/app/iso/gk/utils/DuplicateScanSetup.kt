/*
 * Holds the duplicate scan choices as an immutable value: which media kinds to include and which
 * comparison methods to use. The with-methods return modified copies, canStart decides whether a
 * scan may begin, and options turns the choices into DuplicateScanOptions.
 */
package app.iso.gk.utils

/**
 * By default every media kind is selected and no comparison is, so canStart stays false until at
 * least one comparison is added.
 */
data class DuplicateScanSetup(
    val media: Set<DuplicateScanMedia> = DuplicateScanMedia.entries.toSet(),
    val comparisons: Set<DuplicateScanComparison> = emptySet()
) {
    val mediaOptions: DuplicateScanOptions
        get() = DuplicateScanOptions(
            DuplicateScanMedia.PHOTOS in media,
            DuplicateScanMedia.VIDEOS in media,
            DuplicateScanMedia.MUSIC in media,
            files = DuplicateScanMedia.FILES in media
        )

    /**
     * Adding a type already present, or removing one that is absent, leaves the set as it was.
     */
    fun withMedia(type: DuplicateScanMedia, selected: Boolean): DuplicateScanSetup =
        copy(media = if (selected) media + type else media - type)

    fun withComparison(method: DuplicateScanComparison, selected: Boolean): DuplicateScanSetup =
        copy(comparisons = if (selected) comparisons + method else comparisons - method)

    fun canStart(hasFolders: Boolean): Boolean =
        hasFolders && media.isNotEmpty() && comparisons.isNotEmpty()

    /**
     * METADATA maps to the metadata flag and CONTENT to the byte flag, on top of the media flags.
     */
    fun options(): DuplicateScanOptions =
        mediaOptions.withComparison(
            metadata = DuplicateScanComparison.METADATA in comparisons,
            byte = DuplicateScanComparison.CONTENT in comparisons
        )
}
