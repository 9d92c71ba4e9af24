package app.iso.gk.ui.offcanvas

import android.net.Uri
import app.iso.gk.model.Album
import app.iso.gk.utils.GallerySelection

/**
 * A sheet that hosts the albums screen to let the user choose albums: the albums screen shows
 * the host's selection and hands each tapped album or picked device folder to it.
 */
interface AlbumChoiceHost {
    val chosenAlbums: GallerySelection

    fun chooseAlbum(album: Album)

    fun chooseFolder(path: String, uri: Uri)
}
