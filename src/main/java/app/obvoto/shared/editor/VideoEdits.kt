package app.obvoto.shared.editor

import app.iso.gk.utils.VideoFilters

data class VideoEdits(
    val crop: PhotoCrop = PhotoCrop.Full,
    val filter: PhotoColorFilter = PhotoColorFilter(),
    val audio: VideoAudioMode = VideoAudioMode.Keep,
) {
    /**
     * The graph is built from the filter alone, so crop and audio do not affect it.
     */
    fun filterGraph() = VideoFilters.graph(filter.preset.filterType, filter.amount, filter.tint)
}

/** What the export does with the clip's sound. */
enum class VideoAudioMode { Keep, Mute }
