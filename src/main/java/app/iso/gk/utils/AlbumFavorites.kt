package app.iso.gk.utils

import android.content.Context

/**
 * Favorite albums, keyed by album key (the folder path), kept by AlbumMetadataOwner.
 */
object AlbumFavorites {
    fun keys(context: Context): Set<String> = AlbumMetadataOwner.snapshot(context).favorites

    fun set(context: Context, keys: Collection<String>, favorite: Boolean) {
        AlbumMetadataOwner.favorite(context, keys, favorite)
    }
}
