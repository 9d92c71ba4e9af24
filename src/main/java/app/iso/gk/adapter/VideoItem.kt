package app.iso.gk.adapter

/** One clip or photo of the merge timeline; trim bounds are in source milliseconds (0, 0 = whole clip). */
data class VideoItem(
    val path: String,
    var isSelected: Boolean = false,
    var trimStartMs: Long = 0L,
    var trimEndMs: Long = 0L,
)
