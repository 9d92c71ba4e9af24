package app.iso.gk.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Transforms [items] in parallel windows of [width] on [dispatcher], committing each window's results in order. */
internal suspend fun <I, O> orderedWorkWindows(
    items: List<I>,
    width: Int,
    dispatcher: CoroutineDispatcher,
    beforeWindow: suspend () -> Unit,
    transform: suspend (I) -> O,
    commit: suspend (I, O) -> Unit,
) {
    // Zero width would never advance offset, looping forever.
    require(width > 0)
    var offset = 0
    while (offset < items.size) {
        beforeWindow()
        coroutineScope {
            val window = items.subList(offset, minOf(offset + width, items.size))
            val pending = window.map { async(dispatcher) { transform(it) } }
            // Commits follow item order even if later items finish first; a failing transform
            // cancels the rest of the window.
            window.indices.forEach { index -> commit(window[index], pending[index].await()) }
        }
        offset += width
    }
}
