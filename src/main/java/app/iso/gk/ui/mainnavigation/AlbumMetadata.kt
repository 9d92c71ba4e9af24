package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.AlbumSelectionActions

/** Runs the album metadata action for the given paths. */
suspend fun Context.albumMetadata(id: Int, paths: List<String>) =
    AlbumSelectionActions.metadata(this, id, paths)
