/*
 * Maps adapter positions to album keys and back through the adapter; SCOPE_CACHED limits lookups
 * to currently bound rows.
 */
package app.iso.gk.utils

import androidx.recyclerview.selection.ItemKeyProvider
import app.iso.gk.adapter.AlbumAdapter

class AlbumKeyProvider(private val adapter: AlbumAdapter) : ItemKeyProvider<String>(SCOPE_CACHED) {
    override fun getKey(position: Int): String? = adapter.getAlbumKey(position)

    override fun getPosition(key: String): Int = adapter.getAdapterPositionForAlbumKey(key)
}
