/*
 * Browses remote shared media through caller-supplied suspend functions for listing, playing,
 * thumbnails and downloading. Navigation is a stack of locations, and its top drives a load effect
 * keyed on that location and a retry counter. With an album it shows a full-screen grid dialog of
 * the whole directory; without one it shows an alert dialog with a paged list. Picking a file sets
 * `file`, whose effect plays it and then clears it; downloads run in a remembered scope and report
 * through a message dialog.
 */
package app.iso.gk.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun RemoteAlbumBrowser(
    load: suspend (root: String, path: String, after: String) -> ViewingPage,
    play: suspend (root: String, path: String, size: Long) -> Unit,
    close: () -> Unit,
    album: ViewingEntry? = null,
    thumbnail: (suspend (root: String, path: String) -> ImageBitmap)? = null,
    download: (suspend (root: String, path: String) -> String)? = null,
) {
    // Keyed on `album`, so passing a different album resets navigation to a single bottom entry:
    // the album's name and root, or the titled shared view.
    var stack by remember(album) { mutableStateOf(listOf(album?.let { Location(it.name, it.root) } ?: Location("Shared for viewing"))) }
    val location = stack.last()
    var file by remember { mutableStateOf<ViewingEntry?>(null) }
    var reloadCount by remember { mutableIntStateOf(0) }
    // Keyed on the location and `reloadCount`, so navigating or retrying starts from a null page
    // and error, which shows the spinner until the effect fills one of them.
    var page by remember(location, reloadCount) { mutableStateOf<ViewingPage?>(null) }
    var error by remember(location, reloadCount) { mutableStateOf<String?>(null) }
    // Restarts whenever the location changes or Retry bumps `reloadCount`, cancelling the previous
    // load; cancellation is rethrown so a superseded load is not shown as an error.
    LaunchedEffect(location, reloadCount) {
        try {
            // An album is streamed as a whole directory; the shared view is paged.
            page = if (album == null) load(location.root, location.path, location.after) else ViewingPage(streamDirectory(load, location.root, location.path), "")
        } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error = failure.message ?: "Device unavailable" }
    }
    // Keyed on `file`; clearing it in `finally` lets the same entry be picked again, because
    // setting the same value would not change the key. The relaunch with null returns at once.
    LaunchedEffect(file) {
        val entry = file ?: return@LaunchedEffect
        // The path is taken from the location current at play time, e.g. path "a" and name "b.mp4"
        // give "a/b.mp4".
        try { play(location.root, pathOf(location, entry.name), entry.size) } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { error = failure.message ?: "Cannot open media" } finally { file = null }
    }
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    var dialogText by remember { mutableStateOf<String?>(null) }
    // Only files get a Download button, and only when `download` is given. One shared
    // `downloading` flag disables every such button while any download runs. The remembered scope
    // keeps the download going across recompositions, and the returned text or error message goes
    // to `dialogText`.
    @Composable
    fun downloadAction(entry: ViewingEntry) {
        if (!entry.directory && download != null) TextButton(onClick = {
            downloading = true
            scope.launch {
                try { dialogText = download(location.root, pathOf(location, entry.name)) } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { dialogText = failure.message ?: "Download failed" } finally { downloading = false }
            }
        }, enabled = !downloading) { Text("Download") }
    }
    // Pops one level, and closes the browser only when the bottom location is showing.
    fun back() { if (stack.size > 1) stack = stack.dropLast(1) else close() }
    // Shows download results and failures until dismissed.
    dialogText?.let { text -> AlertDialog(onDismissRequest = { dialogText = null }, confirmButton = { TextButton(onClick = { dialogText = null }) { Text("OK") } }, text = { Text(text) }) }
    // In album mode, dismissing the dialog steps back one level instead of closing outright.
    if (album != null) Dialog(onDismissRequest = ::back, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                Row(verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = ::back) { Text("Back") }; Text(location.title, style = MaterialTheme.typography.titleLarge) }
                error?.let { Text(it); TextButton(onClick = { reloadCount++ }) { Text("Retry") } }
                if (page == null && error == null) CircularProgressIndicator()
                LazyVerticalGrid(columns = GridCells.Adaptive(100.dp), contentPadding = PaddingValues(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Items are keyed by entry name, so per-item state follows an entry across
                    // reloads.
                    items(page?.entries ?: emptyList(), key = { it.name }) { entry ->
                        Column {
                            // Subfolders keep the album's title and root and extend only the path.
                            if (entry.directory) TextButton(onClick = { stack = stack + Location(location.title, location.root, pathOf(location, entry.name)) }) { Text(entry.name) } else TextButton(onClick = { file = entry }) { Text(entry.name) }
                            downloadAction(entry)
                        }
                    }
                }
            }
        }
    } else AlertDialog(onDismissRequest = close, confirmButton = { TextButton(onClick = close) { Text("Close") } }, dismissButton = { if (stack.size > 1) TextButton(onClick = { stack = stack.dropLast(1) }) { Text("Back") } }, title = { Text(location.title) }, text = {
        Column {
            error?.let { Text(it); TextButton(onClick = { reloadCount++ }) { Text("Retry") } }
            if (page == null && error == null) CircularProgressIndicator()
            // The empty message appears only when this page has no entries and no further page
            // follows.
            page?.let { page ->
                if (page.entries.isEmpty() && page.next.isEmpty()) Text("No shared media here.")
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    items(page.entries) { entry ->
                        Row {
                            // Without a root, each entry is a shared folder of its own, opened at its top.
                            if (entry.directory) TextButton(onClick = { stack = stack + if (location.root.isEmpty()) Location(entry.name, entry.root) else Location(location.title, location.root, pathOf(location, entry.name)) }) { Text(entry.name) } else TextButton(onClick = { file = entry }) { Text(entry.name) }
                            downloadAction(entry)
                        }
                    }
                    // The next page is pushed as a new location continuing after the current one.
                    if (page.next.isNotEmpty()) item { TextButton(onClick = { stack = stack + Location(location.title, location.root, location.path, page.next) }) { Text("Load more") } }
                }
            }
        }
    })
}
/**
 * Joins the location path and a name with "/", dropping empty parts: path "" and name "x" give
 * "x"; path "a" and name "x" give "a/x".
 */
private fun pathOf(location: Location, name: String) = listOf(location.path, name).filter { it.isNotEmpty() }.joinToString("/")
