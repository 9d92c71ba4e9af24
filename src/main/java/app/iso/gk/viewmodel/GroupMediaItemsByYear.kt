/*
 * Builds one album per year from media items on the default dispatcher, newest year first, keeping
 * up to twelve items each.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

suspend fun LibraryViewModel.groupMediaItemsByYear(source: List<MediaItemObj>): List<Album> =
    withContext(Dispatchers.Default) {
        source.groupBy { item ->
            ensureActive()
            item.year
        }
            .entries
            .sortedByDescending { it.key }
            .map { (year, yearItems) ->
                // At most 12 items per year
                val items = yearItems.take(12)
                // A year with 30 items yields mediaCount 12.
                Album(year, 1L, items, mediaCount = items.size)
            }
    }
