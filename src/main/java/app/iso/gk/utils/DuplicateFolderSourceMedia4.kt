/*
 * Reports progress by passing offset plus i to the callback.
 */
package app.iso.gk.utils

private suspend fun duplicateFolderSourceMedia4(progress: suspend (Int) -> Unit, offset: Int, i: Int) {
    progress(offset + i)
}
