/*
 * Shows a horizontal shelf of tiles for content shared by a peer device. A poll of load with empty
 * arguments, repeated every minute, yields the shared roots. When library is off, each root
 * becomes a tile that opens it. Otherwise a LaunchedEffect walks the roots' folders through a
 * queue of DirectoryPage items, four listings per pass, and adds a tile for each matching file;
 * the More button bumps resume to run another pass over the same queue. Thumbnails come from
 * StreamThumbnail, whose loads share a two-slot semaphore.
 */
package app.iso.gk.sync

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore

/**
 * Built once, on first use, from a single filled path on a 24 by 24 viewport, and drawn as the
 * badge in each tile's top-end corner.
 */
private val cloudImage: ImageVector by lazy {
    ImageVector.Builder("Cloud", 24.dp, 24.dp, 24f, 24f)
        .addPath(
            PathParser()
                .parsePathString("M19.35,10.04C18.67,6.59 15.64,4 12,4c-2.89,0 -5.4,1.64 -6.65,4.04C2.34,8.36 0,10.91 0,14c0,3.31 2.69,6 6,6h13c2.76,0 5,-2.24 5,-5 0,-2.64 -2.05,-4.78 -4.65,-4.96z")
                .toNodes(),
            fill = SolidColor(Color.Black),
        )
        .build()
}

// Limits how many thumbnails are loaded at the same time.
private val previewSlots = Semaphore(2)

/**
 * Loads the bitmap for path under root while holding one of the previewSlots, restarting whenever
 * root or path change, and draws it cropped over a surfaceVariant box; until a load succeeds, or
 * if it fails, only the box shows.
 */
@Composable
fun StreamThumbnail(
    root: String,
    path: String,
    load: suspend (String, String) -> ImageBitmap,
    modifier: Modifier,
) {
    val bitmap by produceState<ImageBitmap?>(null, root, path) {
        value = try {
            // acquire sits outside the inner try, so release runs only after a slot was actually
            // taken.
            previewSlots.acquire()
            try {
                load(root, path)
            } finally {
                previewSlots.release()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a key change or leaving composition stops the load; any
            // other failure leaves the bitmap null.
            throw e
        } catch (_: Exception) {
            null
        }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        bitmap?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/**
 * Renders nothing while there are no tiles and no further pages; refresh serves only as a key, so
 * changing it reloads the roots and restarts the walk.
 */
@Composable
fun StreamShelf(
    peer: String,
    device: String,
    library: Boolean,
    refresh: Any?,
    load: suspend (String, String, String) -> ViewingPage,
    thumbnail: suspend (String, String) -> ImageBitmap,
    open: (ViewingEntry) -> Unit,
    play: (String, String, Long) -> Unit,
    music: Boolean = false,
) {
    // A folder listing still to be read, continuing after the given marker.
    data class DirectoryPage(val root: ViewingEntry, val path: String, val after: String = "")

    var roots by remember(peer, refresh) { mutableStateOf(emptyList<ViewingEntry>()) }
    // Keyed on peer and refresh. Entries with a blank root are dropped and duplicates by root keep
    // the first, which keeps root tiles' keys distinct. A failed load empties the shelf until the
    // next poll 60 seconds later.
    LaunchedEffect(peer, refresh) {
        while (true) {
            roots = try {
                load("", "", "").entries.filter { it.root.isNotBlank() }.distinctBy { it.root }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                emptyList()
            }
            delay(60_000)
        }
    }
    // tiles, pending, resume and more are recreated whenever roots, library, music or refresh
    // change, so a new walk starts from the roots; resume is not among these keys, so More
    // continues the existing queue.
    val tiles = remember(roots, library, music, refresh) { mutableStateListOf<StreamTile>() }
    val pending = remember(roots, library, music, refresh) {
        ArrayDeque(roots.map { DirectoryPage(it, "") })
    }
    var resume by remember(roots, library, music, refresh) { mutableIntStateOf(0) }
    var more by remember(roots, library, music, refresh) { mutableStateOf(false) }
    // resume is a key here, so each More click reruns this effect on the surviving queue.
    LaunchedEffect(roots, library, music, refresh, resume) {
        // Hides More while a pass runs.
        more = false
        if (!library) {
            // Without library, each root becomes one tile with no entry and an empty path.
            tiles.clear(); tiles += roots.map { StreamTile(it, null, "") }; return@LaunchedEffect
        }
        // Read at most four listings per pass; the rest waits for "More".
        var visited = 0
        while (visited < 4) {
            // An empty queue ends the pass early with more still false.
            val item = pending.removeFirstOrNull() ?: return@LaunchedEffect
            val page = try {
                load(item.root.root, item.path, item.after)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed listing is dropped, not requeued, and still counts toward the four.
                null
            }
            if (page != null) {
                for (entry in page.entries) {
                    // Builds the path relative to the root, e.g. path "a" and name "b.jpg" give
                    // "a/b.jpg"; entries failing validPath are skipped.
                    val next = if (item.path.isEmpty()) entry.name else "${item.path}/${entry.name}"
                    if (!RemoteFolderView.validPath(next)) continue
                    when {
                        // Subfolders go to the back of the queue, so folders are read
                        // breadth-first.
                        entry.directory -> pending += DirectoryPage(item.root, next)
                        // In music mode a file qualifies by its lowercased extension, so
                        // "Song.MP3" is checked as "mp3"; otherwise visual decides.
                        music && RemoteFolderView.audio.contains(
                            entry.name.substringAfterLast('.').lowercase(Locale.ROOT)
                        ) -> tiles += StreamTile(item.root, entry, next)
                        !music && RemoteFolderView.visual(entry.name) -> tiles += StreamTile(item.root, entry, next)
                    }
                }
                // Continues the same folder only when the marker moves forward in string order,
                // e.g. from "" to "m.jpg"; an equal or smaller next ends that folder. addFirst
                // makes the continuation the next listing read.
                if (page.next > item.after)
                    pending.addFirst(item.copy(after = page.next))
            }
            visited++
        }
        // Reached only after four listings; More shows if any remain.
        more = pending.isNotEmpty()
    }
    if (tiles.isEmpty() && !more) return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keys join root and path, so a root tile's key is its root followed by "/".
        items(tiles, key = { "${it.root.root}/${it.path}" }) { item ->
            val root = item.root
            val entry = item.entry
            // For a root tile, cover becomes the name of the first non-folder visual file directly
            // inside the root; a failed load leaves it null.
            var cover by remember(root.root, refresh) { mutableStateOf<String?>(null) }
            if (entry == null) {
                LaunchedEffect(root.root, refresh) {
                    try {
                        cover = load(root.root, "", "").entries
                            .firstOrNull { !it.directory && RemoteFolderView.visual(it.name) }
                            ?.name
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                    }
                }
            }
            // Root tiles open the root; file tiles play with the root, the path and the entry's
            // size.
            val activate = remember(entry, open, root, play, item) {
                {
                    if (entry == null) open(root) else play(root.root, item.path, entry.size)
                }
            }
            Column(
                Modifier.width(104.dp).clickable(onClick = activate)
            ) {
                Box(
                    Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // A file tile uses its own path, falling back to cover only when path is null,
                    // and keeps it only if visual, so audio tiles show just the background.
                    val preview =
                        (if (entry == null) cover else (item.path ?: cover))?.takeIf(RemoteFolderView::visual)
                    preview?.let { StreamThumbnail(root.root, it, thumbnail, Modifier.fillMaxSize()) }
                    // Cloud badge whose description names the sharing device.
                    Icon(
                        cloudImage,
                        "Shared by $device",
                        Modifier.align(Alignment.TopEnd).padding(3.dp).size(20.dp)
                            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(5.dp))
                            .padding(2.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    entry?.name ?: root.name,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Incrementing resume restarts the walk effect for up to four more listings.
        if (more) item {
            TextButton({ resume++ }) { Text("More") }
        }
    }
}
