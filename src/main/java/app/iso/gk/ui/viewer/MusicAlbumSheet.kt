/*
 * Shows a bottom sheet that lists music albums in a grid with native ad cells mixed in, plus
 * search, sort, pin, play, open and tag-edit actions. A background load builds albums from catalog
 * entries and reads the pin set, then filter() narrows and orders them into shown and albumsByKey.
 * refreshAds recomputes grid positions and ad slots, and rebuildRows turns those positions into
 * the rows the Compose content draws. Pin changes, whether from metadata observation or a pin
 * click, reload pins off the main thread and rebuild the rows. Dismissal sets dismissed, drops
 * callbacks, cancels jobs, closes ads and disposes the composition before calling onDismiss.
 */
package app.iso.gk.ui.viewer

import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.model.Album
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.SharedDialogSearchBack
import app.iso.gk.utils.AlbumMetadataOwner
import app.iso.gk.utils.AlbumSelectionActions
import app.iso.gk.utils.GridAdPositions
import app.iso.gk.utils.MediaSortUtil
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.NameSearch
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicSearch
import app.obvoto.shared.controls.MusicSortButton
import app.obvoto.shared.screens.MusicAlbumRow
import app.obvoto.shared.screens.MusicAlbumsContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MusicAlbumSheet {
    /**
     * Builds, shows and expands the sheet, starts loading, and returns the dialog already visible;
     * onOpen receives the album plus the map of item id to title built during loading.
     */
    fun show(
        c: FragmentActivity,
        onPlay: (Album) -> Unit,
        onOpen: (Album, Map<Long, String>) -> Unit,
        onDismiss: () -> Unit,
    ): BottomSheetDialog {
        fun dp(value: Int) = (value * c.resources.displayMetrics.density).toInt()

        val dialog = BottomSheetDialog(c)
        // Only status, rows, query, sort and sortOpen are Compose state and trigger recomposition;
        // all, shown, albumsByKey, titles and pinnedKeys are plain captured locals that reach the
        // UI only through rows or the click handlers.
        var status by mutableStateOf("Loading albums\u2026")
        var rows by mutableStateOf<List<MusicAlbumRow>>(emptyList())
        var all = listOf<Album>()
        var shown = listOf<Album>()
        var albumsByKey = mapOf<String, Album>()
        var titles = mapOf<Long, String>()
        var query by mutableStateOf("")
        var sort by mutableIntStateOf(0)
        var sortOpen by mutableStateOf(false)
        val positions = GridAdPositions()
        // Drawn once per sheet, so ad placement stays the same across filter and sort changes
        // while the sheet is open.
        val adSeed = Random.nextInt()
        // Assigned below, once ads exists; set back to null on dismiss so late ad or filter calls
        // do nothing.
        var refreshAds: (() -> Unit)? = null
        var dismissed = false
        var pinnedKeys = setOf<String>()
        // Starts as a no-op, is replaced by a full row rebuild once setup finishes, and is reset
        // to a no-op on dismiss.
        var renderPins: (Set<String>) -> Unit = {}
        // Holds only the latest pin reload, so a newer reload can cancel an older one still
        // running.
        var pinJob: Job? = null

        // Keeps albums whose name matches query, then orders them by sort: 0 is case-insensitive
        // A–Z, 1 is Z–A, 2 is track count descending. The stable sort keeps equal counts in their
        // grouped order. It then re-indexes by key, rebuilds positions and rows, and updates the
        // count.
        fun filter() {
            shown = all.filter { NameSearch.matches(it.name, query) }
                .let {
                    when (sort) {
                        1 -> it.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(b.name, a.name) }
                        2 -> it.sortedByDescending { album -> album.mediaItems.size }
                        else -> it.sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
                    }
                }
            // If two shown albums produce the same key, the later one wins, so clicks on that key
            // reach only that album.
            albumsByKey = shown.associateBy { MediaSortUtil.getAlbumKey(it) }
            // Must run after shown is replaced, because the refresh reads shown.size and
            // rebuildRows indexes into shown.
            refreshAds?.invoke()
            status = "${shown.size} albums"
        }

        // A position with slot >= 0 becomes an ad row keyed like "ad:3" for slot 3, with an empty
        // name and zero count. Any other position maps its grid row index to an index in shown
        // through positions.source.
        fun rebuildRows() {
            rows = positions.rows.mapIndexed { row, position ->
                if (position.slot >= 0) {
                    MusicAlbumRow("ad:${position.slot}", "", 0, false, position.slot, position.span)
                } else {
                    val album = shown[positions.source(row)]
                    val key = MediaSortUtil.getAlbumKey(album)
                    // The pinned flag is copied in at build time, so rows must be rebuilt whenever
                    // pinnedKeys changes.
                    MusicAlbumRow(key, album.name, album.mediaItems.size, key in pinnedKeys, span = position.span)
                }
            }
        }

        fun reloadPins(completed: () -> Unit = {}) {
            // No-op after dismissal, so observer and pin callbacks that arrive late start no work.
            if (dismissed) return
            pinJob?.cancel()
            // On failure the current pins are kept.
            pinJob = c.lifecycleScope.launch {
                val updated = withContext(Dispatchers.IO) {
                    runCatching {
                        AlbumMetadataOwner.snapshot(c.applicationContext).pins.toSet()
                    }
                }
                // Checked again because the sheet may have been dismissed while the snapshot was
                // read on IO.
                if (dismissed) return@launch
                updated.fold({
                    // Symmetric difference of old and new pins: old {a,b} and new {b,c} gives
                    // changed {a,c}.
                    val changed = (pinnedKeys - it) + (it - pinnedKeys)
                    pinnedKeys = it
                    // Only the keys whose pin state changed are passed on.
                    renderPins(changed)
                    // Runs only on success; a failed read skips it and only replaces status.
                    completed()
                }) {
                    status = c.getString(R.string.album_pins_refresh_failed)
                }
            }
        }

        // When the ad set changes, positions and rows are recomputed unless the sheet was
        // dismissed.
        val ads = GridNativeAds(c, AdPlacement.MUSIC_ALBUMS_SHEET) {
            if (dismissed) return@GridNativeAds
            refreshAds?.invoke()
        }
        // Ignores which keys changed and rebuilds every row, which picks up the new pinnedKeys.
        renderPins = { _ -> rebuildRows() }

        // Each observed metadata pass triggers a pin reload; the returned handle is closed on
        // dismiss.
        val metadataPasses = AlbumMetadataOwner.observe(c) { reloadPins() }
        // Passes the current shown count, the seed and the ad state to recompute positions, then
        // rebuilds rows from them.
        refreshAds = {
            positions.rebuildAlbumBlocks(
                shown.size,
                2,
                adSeed,
                ads.enabled,
                ads.omitted,
            )
            rebuildRows()
        }

        val view = ComposeView(c).apply {
            // Releases the composition when the view is detached; the dismiss listener also
            // disposes it directly.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                SharedActivityTheme(c) {
                    val keyboard = LocalSoftwareKeyboardController.current
                    val focusManager = LocalFocusManager.current
                    var searchFocused by remember { mutableStateOf(false) }
                    // Back handling is enabled while a query exists or the search field has focus,
                    // and then clears the query and refilters instead of closing.
                    SharedDialogSearchBack(dialog, query.isNotEmpty() || searchFocused) {
                        query = ""
                        filter()
                    }
                    if (sortOpen) {
                        // The option order must match filter's sort values 0, 1 and 2, because the
                        // chosen index is stored straight into sort.
                        ChoiceDialog(
                            "Sort albums",
                            listOf(
                                "Name A\u2013Z",
                                "Name Z\u2013A",
                                "Track count",
                            ),
                            { sort = it; filter(); sortOpen = false },
                            { sortOpen = false },
                            sort,
                        )
                    }
                    MusicAlbumsContent(
                        rows = rows,
                        status = status,
                        onOpen = { key -> albumsByKey[key]?.let { onOpen(it, titles) } },
                        onEdit = { key ->
                            albumsByKey[key]
                                ?.takeIf { it.mediaItems.isNotEmpty() }
                                ?.let {
                                    // Only albums with at least one item open the tag editor, and
                                    // the sheet is dismissed first.
                                    dialog.dismiss()
                                    c.startActivity(MusicTagsActivity.album(c, it.mediaItems))
                                }
                        },
                        onPlay = { key -> albumsByKey[key]?.let(onPlay) },
                        onPin = { key ->
                            val pin = key !in pinnedKeys
                            val action = if (pin) R.id.actionPin else R.id.actionUnpin
                            AlbumSelectionActions.metadataAsync(c, action, listOf(key)) {
                                reloadPins()
                            }
                        },
                        close = {
                            HeaderAction("Close albums", { dialog.dismiss() }) {
                                Icon(painterResource(R.drawable.ic_close), null)
                            }
                        },
                        search = {
                            MusicSearch(
                                query,
                                {
                                    query = it
                                    filter()
                                },
                                {
                                    keyboard?.hide()
                                    focusManager.clearFocus()
                                },
                                { Icon(painterResource(R.drawable.ic_search), null) },
                                { Icon(painterResource(R.drawable.ic_close), null) },
                                Modifier.onFocusChanged { searchFocused = it.hasFocus },
                                "Search albums",
                            )
                        },
                        sort = {
                            MusicSortButton(
                                { sortOpen = true },
                                description = "Sort albums",
                                label = listOf(
                                    "A\u2013Z",
                                    "Z\u2013A",
                                    "Tracks",
                                )[sort],
                            )
                        },
                        artwork = { key ->
                            val first = albumsByKey[key]?.mediaItems?.firstOrNull()
                            SharedMusicRowArtwork(
                                first?.let { MusicArtwork.source(c, it) },
                                14.dp,
                            )
                        },
                        pin = { row, action ->
                            Box(Modifier.size(48.dp), Alignment.TopStart) {
                                MusicPlaybackButton(
                                    "${if (row.pinned) "Unpin" else "Pin"} album \u00b7 ${row.name}",
                                    action,
                                    hoverColor = Color(
                                        ContextCompat.getColor(c, R.color.media_hover),
                                    ),
                                    selected = row.pinned,
                                ) {
                                    Icon(
                                        painterResource(
                                            if (row.pinned) {
                                                R.drawable.ic_unpin
                                            } else {
                                                R.drawable.ic_pin
                                            },
                                        ),
                                        null,
                                        Modifier.fillMaxSize(),
                                        tint = Color.White,
                                    )
                                }
                            }
                        },
                        play = { name, action ->
                            Box(Modifier.size(48.dp), Alignment.TopStart) {
                                MusicPlaybackButton(
                                    "Play album \u00b7 $name",
                                    action,
                                    hoverColor = Color(
                                        ContextCompat.getColor(c, R.color.media_hover),
                                    ),
                                ) {
                                    Icon(
                                        painterResource(R.drawable.ic_play),
                                        null,
                                        Modifier.fillMaxSize(),
                                        tint = Color.White,
                                    )
                                }
                            }
                        },
                        ad = { slot ->
                            val adHolder = remember(slot) { ads.create(FrameLayout(c)) }
                            DisposableEffect(adHolder) {
                                onDispose { ads.recycle(adHolder) }
                            }
                            AndroidView(
                                factory = { adHolder.itemView },
                                update = { ads.bind(adHolder, slot) },
                            )
                        },
                        modifier = Modifier.heightIn(
                            max = (c.resources.configuration.screenHeightDp * 0.95f).dp,
                        ),
                        gridHeight = (c.resources.configuration.screenHeightDp * 0.6f).dp,
                    )
                }
            }
        }

        dialog.setContentView(view)
        dialog.show()
        // Forces the sheet fully open instead of its default collapsed height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED

        val loadJob = c.lifecycleScope.launch {
            try {
                // Catalog entries and pins are read together on IO, so the first rows already
                // carry pin state.
                val scan = withContext(Dispatchers.IO) {
                    MusicCatalog.entries(c) to
                        AlbumMetadataOwner.snapshot(c.applicationContext).pins.toSet()
                }
                val entries = scan.first
                pinnedKeys = scan.second
                // Maps each item id to its entry title; a repeated id keeps the last title.
                titles = entries.associate { entry -> entry.item.id to entry.title }
                // Groups entries by album name in first-seen order; each album takes its first
                // entry's item id and a key built from the name.
                all = entries.groupBy { entry -> entry.album }.map { (name, albumEntries) ->
                    Album(
                        name,
                        albumEntries.first().item.id,
                        albumEntries.map { it.item },
                        "music:album:$name",
                    )
                }
                filter()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                status = "Could not load albums. Check music access."
            }
        }
        // Sets dismissed and clears the callbacks first, so work already running stops touching
        // state, then releases jobs, ads and the composition before notifying the caller.
        dialog.setOnDismissListener {
            dismissed = true
            refreshAds = null
            renderPins = {}
            metadataPasses.close()
            pinJob?.cancel()
            loadJob.cancel()
            ads.close()
            view.disposeComposition()
            onDismiss()
        }
        return dialog
    }
}
