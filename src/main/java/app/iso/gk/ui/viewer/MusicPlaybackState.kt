package app.iso.gk.ui.viewer

import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.Player

/**
 * Now-playing state published by [MusicPlaybackService] and observed by
 * the mini-player surfaces.
 */
object MusicPlaybackState {

    /**
     * Snapshot the mini-player needs to render: play state, title,
     * artwork bytes or Uri, and album title.
     *
     * `artwork` is compared by reference in equality, as usual for arrays
     * in a data class.
     */
    data class NowPlaying(
        val playing: Boolean,
        val title: String,
        val key: String,
        val artwork: ByteArray?,
        val artworkUri: Uri?,
        // Empty when the source has no album title.
        val album: String = "",
    )

    /**
     * Null means no session is running; update and clear must run on the main thread, as
     * LiveData.setValue requires.
     */
    private val mutable = MutableLiveData<NowPlaying?>(null)
    val current: LiveData<NowPlaying?> = mutable

    fun update(player: Player) {
        val md = player.mediaMetadata
        mutable.value = NowPlaying(
            playing = player.isPlaying,
            title = md.title?.toString() ?: md.displayTitle?.toString() ?: "Music",
            key = player.currentMediaItem?.mediaId.orEmpty(),
            // Artwork bytes larger than 8 MiB are not kept in the state.
            artwork = md.artworkData?.takeIf { it.size <= 8 * 1024 * 1024 },
            artworkUri = md.artworkUri,
            album = md.albumTitle?.toString().orEmpty(),
        )
    }

    fun clear() {
        mutable.value = null
    }
}
