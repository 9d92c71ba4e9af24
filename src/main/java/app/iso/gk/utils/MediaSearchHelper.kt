package app.iso.gk.utils

import app.iso.gk.model.Album
import app.iso.gk.model.MediaItemObj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Filters a browse list by the typed query (accents folded, every term must match one of the
 * item's names) and an optional extra rule, off the main thread. A new search cancels the running
 * one, so only the latest result is delivered.
 */
class MediaSearchHelper<T>(private val scope: CoroutineScope, private val names: (T) -> List<String?>) {
    private var job: Job? = null

    fun search(source: List<T>, query: String, filter: ((T) -> Boolean)? = null, onResult: (List<T>) -> Unit) {
        job?.cancel()
        job = scope.launch {
            val result = withContext(Dispatchers.Default) {
                val matcher = NameSearch.prepare(query.trim().lowercase())
                source.filter { item ->
                    ensureActive()
                    names(item).any { it != null && matcher.matches(it) } && filter?.invoke(item) != false
                }
            }
            onResult(result)
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    companion object {
        fun forMedia(scope: CoroutineScope) = MediaSearchHelper<MediaItemObj>(scope) { listOf(it.name, it.nameRaw) }

        fun forAlbums(scope: CoroutineScope) = MediaSearchHelper<Album>(scope) { listOf(it.name) }
    }
}
