package app.iso.gk.utils

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Filters a screen's items by the search query (accent-folded, as [NameSearch]) and an optional
 * extra filter off the main thread. A new search cancels the one before, so only the latest
 * result reaches the callback.
 */
class MediaSearchHelper<T>(private val scope: CoroutineScope, private val name: (T) -> String) {
    private var job: Job? = null

    fun search(source: List<T>, query: String, filter: ((T) -> Boolean)? = null, onResult: (List<T>) -> Unit) {
        job?.cancel()
        job = scope.launch {
            val result = withContext(Dispatchers.Default) {
                val prepared = NameSearch.prepare(query)
                source.filter { prepared.matches(name(it)) && filter?.invoke(it) != false }
            }
            onResult(result)
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    companion object {
        fun forMedia(scope: CoroutineScope) = MediaSearchHelper<MediaItemObj>(scope) { it.nameRaw ?: it.name }
        fun forAlbums(scope: CoroutineScope) = MediaSearchHelper<Album>(scope) { it.name }
    }
}
