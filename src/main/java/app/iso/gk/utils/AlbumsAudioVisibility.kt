package app.iso.gk.utils

import app.iso.gk.model.Album

/** Albums that hold only audio belong to the Music tab, so the Albums tab leaves them out. */
object AlbumsAudioVisibility {
    fun show(album: Album): Boolean = album.mediaCount == 0 || album.audioCount < album.mediaCount
}
