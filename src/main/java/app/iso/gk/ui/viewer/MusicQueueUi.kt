/*
 * Builds the Compose song rows and the bottom-sheet queue dialog used for music playback, and
 * hosts them in Android views. Each SongState holds Compose state (labels, layout flags, progress)
 * that SongContent draws from. While a row is observed, its SongState follows the player from
 * ViewerMusicBridge, the favorites LiveData and the pin preferences, so every observe call must be
 * paired with stopObserving. show opens a BottomSheetDialog with a ComposeView and turns a Songs
 * source into filtered, sorted Entry keys mixed with ad rows. It refreshes playback every 500 ms
 * while the dialog is showing and clears that work up on dismiss.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.SharedDialogSearchBack
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.NameSearch
import app.iso.gk.utils.PinStore
import app.iso.gk.viewmodel.FavoritesViewModel
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicSearch
import app.obvoto.shared.controls.MusicSongActions
import app.obvoto.shared.controls.MusicSongProgress
import app.obvoto.shared.controls.MusicSongRow
import app.obvoto.shared.controls.MusicSongSelection
import app.obvoto.shared.controls.MusicSortButton
import app.obvoto.shared.music.MusicQueueSort
import app.obvoto.shared.music.musicQueueOrder
import app.obvoto.shared.screens.MusicNowPlayingContent
import app.obvoto.shared.screens.MusicQueueContent
import app.obvoto.shared.screens.ReorderableList
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch

object MusicQueueUi {
    /**
     * Returned by show and showSongs; wraps the dialog that show created and already displayed.
     */
    data class Sheet(val dialog: BottomSheetDialog)

    /**
     * Set as the sheet ComposeView's tag in show. The lambda maps the current entries to the
     * SongState objects in mounted, so it yields only composed song rows, in display order, and
     * skips ad entries.
     */
    class VisibleSongs(val rows: () -> List<SongState>)

    /**
     * key is the list's stable key ("song:<key>:<n>" or "ad:<slot>"). A sourceIndex of -1 marks an
     * ad entry, and SongList branches on this. adSlot only has meaning for ad entries.
     */
    internal data class Entry(val key: String, val sourceIndex: Int, val adSlot: Int = -1)

    /**
     * Truncates toward zero; for example, 112 dp at density 2.75 gives 308 px.
     */
    private fun dp(c: Context, n: Int): Int = (n * c.resources.displayMetrics.density).toInt()

    /**
     * Walks down the ContextWrapper chain until it finds a FragmentActivity. The identity check
     * stops a wrapper that is its own base from recursing forever. Returns null for a context with
     * no activity underneath, such as the application context.
     */
    private fun activity(c: Context): FragmentActivity? = when {
        c is FragmentActivity -> c
        c is ContextWrapper && c.baseContext !== c -> activity(c.baseContext)
        else -> null
    }

    /**
     * Builds a RecyclerView holder whose full-width, wrap-height LinearLayout hosts a ComposeView
     * drawing SongContent for a new SongState. The layout's tag points back to the Row. Throws if
     * the context cannot be traced back to a FragmentActivity.
     */
    fun row(c: Context): Row {
        val layout = LinearLayout(c)
        layout.layoutParams = RecyclerView.LayoutParams(-1, -2)
        val activity = requireNotNull(this.activity(c)) { "Music rows require an activity" }
        val state = SongState(c)
        val row = Row(layout, state)
        layout.tag = row
        val view = ComposeView(c)
        // The composition is disposed when the view leaves the window or when the RecyclerView
        // pool releases it, so a recycled holder does not keep its composition alive.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            SharedActivityTheme(activity) { SongContent(c, state, false) }
        }
        layout.addView(view, LinearLayout.LayoutParams(-1, -2))
        return row
    }

    /**
     * Keeps text in snapshot state, so Compose readers recompose when it is set. Values are stored
     * with toString(), so any spans or styling on a CharSequence are dropped.
     */
    class Label {
        private var value by mutableStateOf("")

        var text: CharSequence
            get() = value
            set(text) {
                value = text.toString()
            }
    }

    /**
     * Every property is snapshot state read by SongContent. In the code shown, previous and next
     * are set only on the now-playing state in show.
     */
    class LayoutState {
        var pinned by mutableStateOf(false)
        var favoriteSelected by mutableStateOf(false)
        var favoriteEnabled by mutableStateOf(false)
        var selectionChecked by mutableStateOf(false)
        var selectionToggle by mutableStateOf<(() -> Unit)?>(null)
        var selectionVisible by mutableStateOf(false)
        var progressVisible by mutableStateOf(false)
        var playVisible by mutableStateOf(false)
        var playing by mutableStateOf(false)
        var currentSong by mutableStateOf(false)
        var playDescription by mutableStateOf("")
        var onPlay by mutableStateOf<(() -> Unit)?>(null)
        var settingsVisible by mutableStateOf(false)
        var onSettings by mutableStateOf<(() -> Unit)?>(null)
        var previous by mutableStateOf<TransportAction?>(null)
        var next by mutableStateOf<TransportAction?>(null)
    }

    /**
     * progress is a fraction of max, and updatePlayback always resets max to 1000. visibility
     * mirrors LayoutState.progressVisible as a View visibility constant.
     */
    class PlaybackProgress {
        var visibility by mutableStateOf(View.GONE)
        var progress by mutableStateOf(0)
        var max by mutableStateOf(1000)
    }

    /**
     * enabled is state so that updateNow can grey out and disable the button at runtime.
     */
    class TransportAction(val icon: Int, val label: String, val action: () -> Unit) {
        var enabled by mutableStateOf(true)
    }

    /**
     * Per-row state and actions for one bound song. favorites is null when the context has no
     * FragmentActivity, and this keeps the favorite button disabled. The pin, player and favorites
     * listeners are only active between observe and stopObserving.
     */
    class SongState(private val context: Context) {
        val layout = LayoutState()
        val name = Label()
        val detail = Label()
        val progress = PlaybackProgress()
        val duration = Label()
        var artwork by mutableStateOf<MusicArtwork.Source?>(null)
            private set
        private val favorites = MusicQueueUi.activity(context)?.let {
            ViewModelProvider(it).get(FavoritesViewModel::class.java)
        }
        private val pinPrefs = context.getSharedPreferences("ordered_pins", Context.MODE_PRIVATE)
        /**
         * Only changes to the "media" key refresh the pin flag; other keys in the same preferences
         * are ignored.
         */
        private val pinListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "media") refreshActions()
        }
        /**
         * Remembers the exact player the listener was added to, so stopObserving removes it from
         * that instance even if ViewerMusicBridge.music has since changed.
         */
        private var observedPlayer: Player? = null
        private var observingOwner: LifecycleOwner? = null
        private var song: MediaItemObj? = null
        private var key: String? = null
        var onOpen: (() -> Unit)? = null
        /**
         * True while a favorite toggle is running; it blocks a second toggle and keeps
         * favoriteEnabled false.
         */
        private var busy = false
        /**
         * Any batch of player events refreshes the playing flag, the description and the progress.
         */
        private val playbackObserver = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                updatePlayback()
            }
        }
        private val favoriteObserver = Observer<List<MediaItemObj>> { refreshActions() }

        /**
         * The toggle callback is kept only while the selection is visible, so a hidden checkbox
         * holds no callback.
         */
        fun showSelection(visible: Boolean, checked: Boolean, toggle: () -> Unit) {
            layout.selectionVisible = visible
            layout.selectionChecked = checked
            layout.selectionToggle = if (visible) toggle else null
        }

        fun clearArtwork() {
            artwork = null
        }

        /**
         * Calls stopObserving first, so a repeat call (a reattach or a new owner) does not
         * register the listeners twice. The pin and player listeners are added even with a null
         * owner; favorites are observed only when an owner exists. It ends by refreshing straight
         * away, so the state matches current values without waiting for an event.
         */
        fun observe(owner: LifecycleOwner?) {
            stopObserving()
            observingOwner = owner
            pinPrefs.registerOnSharedPreferenceChangeListener(pinListener)
            val music = ViewerMusicBridge.music
            observedPlayer = music
            music?.addListener(playbackObserver)
            if (owner != null) favorites?.favorites?.observe(owner, favoriteObserver)
            updatePlayback()
            refreshActions()
        }

        /**
         * Can be called repeatedly. The preference and LiveData removals have no effect when
         * nothing is registered, and the player removal is skipped once observedPlayer is null.
         */
        fun stopObserving() {
            pinPrefs.unregisterOnSharedPreferenceChangeListener(pinListener)
            observedPlayer?.removeListener(playbackObserver)
            observedPlayer = null
            favorites?.favorites?.removeObserver(favoriteObserver)
            observingOwner = null
        }

        /**
         * With no bound song, favoriteSelected, favoriteEnabled and pinned are all false.
         * Favorites are matched by id against the LiveData's current value, and a null value is
         * treated as an empty list.
         */
        private fun refreshActions() {
            val current = song
            layout.favoriteSelected = current != null &&
                (favorites?.favorites?.value ?: emptyList()).any { it.id == current.id }
            layout.favoriteEnabled = song != null && favorites != null && !busy
            val pinnedSong = song
            // Pin membership uses MediaArrivals.identity, the same identity that togglePin reads
            // and writes.
            layout.pinned = pinnedSong != null &&
                PinStore.media(context).contains(MediaArrivals.identity(pinnedSong))
        }

        /**
         * Reads the pinned flag synchronously, then applies the opposite in the observing owner's
         * lifecycleScope. If no owner is being observed, for example before observe or after
         * stopObserving, the tap does nothing.
         */
        fun togglePin() {
            val item = song ?: return
            val pinned = PinStore.media(context).contains(MediaArrivals.identity(item))
            observingOwner?.lifecycleScope?.launch {
                PinStore.updateMedia(context, listOf(item), !pinned)
                // Runs after the suspending update so the flag reflects the stored result.
                refreshActions()
            }
        }

        /**
         * busy allows only one toggle at a time. The completion handler may run on another thread,
         * so clearing busy and refreshing are posted to the main looper before state is touched.
         */
        fun toggleFavorite() {
            val target = song
            if (target != null && !busy && favorites != null) {
                busy = true
                layout.favoriteEnabled = false
                favorites.toggleFavorite(target).invokeOnCompletion {
                    Handler(Looper.getMainLooper()).post {
                        busy = false
                        refreshActions()
                    }
                }
            }
        }

        /**
         * Does nothing until a song is bound.
         */
        fun addToPlaylist() {
            val current = song ?: return
            MusicPlaylists.choose(context, current)
        }

        /**
         * Sets song and key; key is the URI string that updatePlayback matches against the
         * player's current mediaId. Duration is milliseconds shown as m:ss, for example 245_000
         * gives "4:05". Minutes do not roll into hours, so 3_725_000 gives "62:05". A zero or
         * negative duration shows blank. bind does not set name or detail; callers set them before
         * calling it.
         */
        fun bind(
            item: MediaItemObj,
            onSettings: (() -> Unit)? = null,
            onPlay: (() -> Unit)? = null,
        ) {
            song = item
            key = item.uri?.toString()
            duration.text = if (item.duration > 0L) {
                String.format("%d:%02d", item.duration / 60_000, (item.duration / 1000) % 60)
            } else ""
            refreshActions()
            artwork = MusicArtwork.source(context, item)
            // The play button and the progress bar depend on an onPlay callback being supplied.
            layout.playVisible = onPlay != null
            layout.settingsVisible = onSettings != null
            layout.onSettings = onSettings
            layout.onPlay = onPlay
            updatePlayback()
        }

        /**
         * A row is current when its bound key equals the player's current mediaId; with no key or
         * no player it is never current. Progress is shown only for a current row that also has a
         * play button.
         */
        fun updatePlayback() {
            val player = ViewerMusicBridge.music
            val current = key != null && player?.currentMediaItem?.mediaId == key
            val playing = current && player != null && player.isPlaying
            layout.currentSong = current
            layout.playing = playing
            // For example, "Pause · Title · Current song". name.text is read at this moment, so a
            // later rename shows on the next call.
            layout.playDescription = "${if (playing) "Pause" else "Play"} · ${name.text}${if (current) " · Current song" else ""}"
            layout.progressVisible = current && layout.playVisible
            progress.visibility = if (layout.progressVisible) View.VISIBLE else View.GONE
            // An unknown player duration is negative; it is clamped to 0, and a total of 0 forces
            // progress to 0.
            val total = player?.duration?.coerceAtLeast(0L) ?: 0L
            progress.max = 1000
            // Scales to 0..1000 with the position clamped to the track, for example 30_000 ms of
            // 120_000 gives 250.
            progress.progress = if (current && total > 0L) {
                ((player!!.currentPosition.coerceIn(0L, total) * 1000) / total).toInt()
            } else 0
        }
    }

    /**
     * RecyclerView holder for a row built by row(). Observation follows window attachment:
     * attaching observes with the view tree's LifecycleOwner, and detaching stops it. The
     * remaining members forward to state.
     */
    class Row(val row: LinearLayout, val state: SongState) : RecyclerView.ViewHolder(row) {
        init {
            row.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    state.observe(v.findViewTreeLifecycleOwner())
                }

                override fun onViewDetachedFromWindow(v: View) {
                    state.stopObserving()
                }
            })
        }

        val layout: LayoutState get() = state.layout
        val name: Label get() = state.name
        val detail: Label get() = state.detail
        val duration: Label get() = state.duration
        val artwork: MusicArtwork.Source? get() = state.artwork

        fun bind(item: MediaItemObj, onSettings: (() -> Unit)? = null, onPlay: (() -> Unit)? = null) {
            state.bind(item, onSettings, onPlay)
        }

        fun showSelection(visible: Boolean, checked: Boolean, toggle: () -> Unit) {
            state.showSelection(visible, checked, toggle)
        }

        fun updatePlayback() {
            state.updatePlayback()
        }

        fun clearArtwork() {
            state.clearArtwork()
        }
    }

    /**
     * Abstract source for the queue sheet; positions run from 0 until count. Calling changed()
     * bumps revision, which makes UpcomingTracks and show rebuild their entries. keyAt may repeat,
     * because songEntry adds an occurrence suffix. move returns whether the source actually moved
     * an item.
     */
    abstract class Songs {
        var revision by mutableIntStateOf(0)
            private set

        fun changed() {
            revision++
        }

        abstract val count: Int
        abstract fun titleAt(position: Int): String
        abstract fun durationAt(position: Int): Long
        abstract fun keyAt(position: Int): String
        abstract fun searchText(position: Int): String
        abstract fun bind(state: SongState, position: Int)
        abstract fun move(from: Int, to: Int): Boolean
    }

    /**
     * Draws one row from a SongState. Every field read here is a snapshot read, so the row
     * recomposes when observe, bind or updatePlayback change them. With nowPlaying set, the play
     * button is also passed into the action group next to the transport buttons.
     */
    @Composable
    private fun SongContent(c: Context, result: SongState, nowPlaying: Boolean) {
        val name = result.name
        val detail = result.detail
        val duration = result.duration
        val layout = result.layout
        val progress = result.progress
        MusicSongRow(
            name.text.toString(),
            detail.text.toString(),
            duration.text.toString(),
            { SharedMusicRowArtwork(result.artwork) },
            {
                // Read once per composition. When they are null, the previous and next slots are
                // passed as null, and only the now-playing state in show sets them.
                val previous = layout.previous
                val next = layout.next
                MusicSongActions(
                    {
                        MusicPlaybackButton(
                            "${if (layout.favoriteSelected) "Remove favorite" else "Favorite"} · ${name.text}",
                            result::toggleFavorite,
                            enabled = layout.favoriteEnabled,
                            selected = layout.favoriteSelected,
                            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                        ) {
                            Icon(
                                painterResource(
                                    if (layout.favoriteSelected) R.drawable.ic_favorites else R.drawable.ic_not_favorite,
                                ),
                                null,
                                Modifier.fillMaxSize(),
                                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                            )
                        }
                    },
                    {
                        // The pin label comes from string resources; the other labels here are
                        // literal text.
                        MusicPlaybackButton(
                            "${c.getString(if (layout.pinned) R.string.unpin else R.string.pin)} · ${name.text}",
                            result::togglePin,
                            selected = layout.pinned,
                            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                        ) {
                            Icon(
                                painterResource(if (layout.pinned) R.drawable.ic_unpin else R.drawable.ic_pin),
                                null,
                                Modifier.fillMaxSize(),
                                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                            )
                        }
                    },
                    {
                        MusicPlaybackButton(
                            "Add to playlist · ${name.text}",
                            result::addToPlaylist,
                            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                        ) {
                            Icon(
                                painterResource(R.drawable.ic_music_playlist_add),
                                null,
                                Modifier.fillMaxSize(),
                                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                            )
                        }
                    },
                    if (layout.settingsVisible) {
                        {
                            MusicPlaybackButton(
                                "Song settings · ${name.text}",
                                { layout.onSettings?.invoke() },
                                hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
                            ) {
                                Icon(
                                    painterResource(R.drawable.ic_more),
                                    null,
                                    Modifier.fillMaxSize(),
                                    Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
                                )
                            }
                        }
                    } else null,
                    if (previous != null) {
                        { transportAction(c, previous) }
                    } else null,
                    if (nowPlaying && layout.playVisible) {
                        { playAction(c, layout) }
                    } else null,
                    if (next != null) {
                        { transportAction(c, next) }
                    } else null,
                )
            },
            {
                // The trailing play button appears whenever bind received an onPlay callback.
                if (layout.playVisible) {
                    Box(Modifier.size(48.dp)) {
                        playAction(c, layout)
                    }
                }
            },
            selection = {
                if (layout.selectionVisible) {
                    MusicSongSelection(
                        name.text.toString(),
                        layout.selectionChecked,
                        { layout.selectionToggle?.invoke() },
                    )
                }
            },
            progress = {
                if (layout.progressVisible) {
                    MusicSongProgress(name.text.toString(), progress.progress.toDouble(), progress.max.toDouble())
                }
            },
            nowPlaying = nowPlaying,
            current = layout.currentSong,
            currentColor = Color(ColorUtils.setAlphaComponent(MaterialColors.getColor(c, R.attr.colorPrimary, -1), 36)),
        )
    }

    /**
     * The icon switches between pause and play with layout.playing, and the button is shown
     * selected for the current song. A tap calls layout.onPlay.
     */
    @Composable
    private fun playAction(c: Context, layout: LayoutState) {
        MusicPlaybackButton(
            layout.playDescription,
            { layout.onPlay?.invoke() },
            selected = layout.currentSong,
            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
        ) {
            Icon(
                painterResource(if (layout.playing) R.drawable.ic_pause else R.drawable.ic_play),
                null,
                Modifier.fillMaxSize(),
                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
            )
        }
    }

    /**
     * A disabled action is drawn at 40 percent alpha and passed enabled = false.
     */
    @Composable
    private fun transportAction(c: Context, action: TransportAction) {
        MusicPlaybackButton(
            action.label,
            action.action,
            Modifier.alpha(if (action.enabled) 1f else 0.4f),
            enabled = action.enabled,
            hoverColor = Color(ContextCompat.getColor(c, R.color.media_hover)),
        ) {
            Icon(
                painterResource(action.icon),
                null,
                Modifier.fillMaxSize(),
                Color(MaterialColors.getColor(c, android.R.attr.textColorPrimary, -1)),
            )
        }
    }

    /**
     * Opens the queue sheet for a fixed list of items. The list is first ordered by
     * MusicSongOrder.apply and then copied into a mutable list.
     */
    fun showSongs(
        c: Context,
        title: String,
        items: List<MediaItemObj>,
        name: (MediaItemObj) -> String,
        onSettings: (MediaItemObj) -> Unit,
        onOpen: (Int) -> Unit,
        onDismiss: () -> Unit,
    ): Sheet {
        val list = MusicSongOrder.apply(c, items).toMutableList()
        val rows = object : Songs() {
            override val count: Int get() = list.size
            override fun titleAt(position: Int) = name(list[position])
            override fun durationAt(position: Int) = list[position].duration
            override fun keyAt(position: Int) = list[position].uri.toString()
            override fun searchText(position: Int) = name(list[position])
            override fun move(from: Int, to: Int): Boolean {
                list.add(to, list.removeAt(from))
                return true
            }

            override fun bind(state: SongState, position: Int) {
                val item = list[position]
                state.name.text = name(item)
                state.detail.text = title
                state.bind(item, { onSettings(item) })
                state.onOpen = { onOpen(items.indexOf(item)) }
            }
        }
        // The header count is items.size, ads use the album song-list placement, and onSettings is
        // also used as the now-playing settings fallback.
        return show(
            c,
            title,
            SongRows(list, c, name, title, onSettings, onOpen, items),
            "No songs",
            items.size,
            adPlacement = AdPlacement.MUSIC_ALBUM_SONG_LIST,
            currentSettings = onSettings,
            onDismiss = onDismiss,
        )
    }

    /**
     * Draws entries through ReorderableList using each Entry.key as the item key. A song entry
     * gets a SongState remembered per key; it is listed in mounted and observes the activity while
     * composed, and it is rebound when the entry or revision changes. An ad entry hosts a
     * GridNativeAds holder. Only song entries can be reordered.
     */
    @Composable
    private fun SongList(
        c: Context,
        source: Songs,
        entries: List<Entry>,
        revision: Int,
        mounted: MutableMap<String, SongState>,
        ads: GridNativeAds? = null,
        reorderEnabled: Boolean = false,
        onReorder: ((List<String>) -> Unit)? = null,
    ) {
        val activity = requireNotNull(this.activity(c))
        val view = LocalView.current
        ReorderableList(
            entries,
            { it.key },
            { entry -> if (entry.sourceIndex >= 0) source.titleAt(entry.sourceIndex) else "Advertisement" },
            Modifier.fillMaxSize(),
            reorderEnabled,
            onReorder,
            onDragStateChanged = { scrolling -> view.parent?.requestDisallowInterceptTouchEvent(scrolling) },
            canReorder = { it.sourceIndex >= 0 },
            showReorderHandle = false,
        ) { entry, dragging ->
            if (entry.sourceIndex >= 0) {
                // Keyed by entry key, so a song keeps the same state when its position changes.
                val state = remember(entry.key) { SongState(c) }
                DisposableEffect(state) {
                    // mounted is what the sheet's tick and VisibleSongs read; the entry is removed
                    // again on dispose.
                    mounted[entry.key] = state
                    state.observe(activity)
                    onDispose {
                        mounted.remove(entry.key)
                        state.stopObserving()
                    }
                }
                // Rebinds when the entry changes or revision changes; in show, revision is
                // entriesRevision, which every filter call bumps.
                LaunchedEffect(entry, revision) {
                    source.bind(state, entry.sourceIndex)
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !dragging) { state.onOpen?.invoke() },
                ) {
                    SongContent(c, state, false)
                }
            } else {
                // Ad entries are only produced by show's filter, which always supplies ads;
                // UpcomingTracks builds song entries only.
                requireNotNull(ads)
                val holder = remember(entry.key) { ads.create(FrameLayout(c)) }
                AndroidView(
                    factory = { holder.itemView },
                    modifier = Modifier.fillMaxWidth(),
                    onRelease = { ads.recycle(holder) },
                    update = { ads.bind(holder, entry.adSlot, true, dp(c, 112), true) },
                )
            }
        }
    }

    /**
     * A read-only list with no ads and no reordering. Reading source.revision subscribes this
     * composable to changed(), and the entries are rebuilt only when the revision or the source
     * changes.
     */
    @Composable
    fun UpcomingTracks(
        c: Context,
        source: Songs,
        mounted: MutableMap<String, SongState>,
    ) {
        val revision = source.revision
        val entries = remember(revision, source) {
            // A new occurrence map for each rebuild restarts the suffixes, for example keys a, b,
            // a give song:a:0, song:b:0, song:a:1.
            val occurrences = LinkedHashMap<String, Int>()
            (0 until source.count).map { songEntry(source, occurrences, it) }
        }
        SongList(c, source, entries, revision, mounted)
    }

    // Repeated keys get an occurrence suffix so every entry key stays unique.
    private fun songEntry(source: Songs, occurrences: MutableMap<String, Int>, index: Int): Entry {
        val key = source.keyAt(index)
        val seen = occurrences.getOrDefault(key, 0)
        occurrences[key] = seen + 1
        return Entry("song:$key:$seen", index)
    }

    /**
     * Opens the queue sheet for a Songs source and returns it already showing. The local vars
     * below are shared by the closures, the tick and the ComposeView content; the ones in
     * mutableStateOf drive recomposition, and plain vars are read when needed. Throws if the
     * context has no FragmentActivity. onDismiss runs last during teardown.
     */
    fun show(
        c: Context,
        title: String,
        source: Songs,
        emptyText: String,
        count: Int? = null,
        countLimit: Int? = null,
        adPlacement: AdPlacement = AdPlacement.MUSIC_UP_NEXT,
        currentSettings: ((MediaItemObj) -> Unit)? = null,
        currentTitle: ((MediaItem, MediaMetadata) -> String)? = null,
        onDismiss: () -> Unit,
    ): Sheet {
        val dialog = BottomSheetDialog(c)
        val activity = requireNotNull(this.activity(c)) { "Music sheets require an activity" }
        // For example, a count of 50 with a countLimit of 50 gives "50+"; with a null count, no
        // count text is shown.
        var countText by mutableStateOf(
            count?.let { it.toString() + if (countLimit != null && it == countLimit) "+" else "" },
        )
        var hasCurrent by mutableStateOf(false)
        var empty by mutableStateOf(source.count == 0)
        val nowPlaying = SongState(c)
        // 0 means no pending tap. The tap key combines queue index and mediaId, so the same song
        // at two queue positions does not count as a double tap.
        var lastPreviousTap = 0L
        var lastPreviousKey: String? = null
        // A second tap on the same track within the double-tap timeout skips back instead of restarting.
        val previous = TransportAction(R.drawable.ic_music_previous, "Restart song; double tap for previous track") {
            val music = ViewerMusicBridge.music
            if (music != null) {
                val tapKey = "${music.currentMediaItemIndex}:${music.currentMediaItem?.mediaId}"
                val now = SystemClock.uptimeMillis()
                if (lastPreviousTap != 0L && lastPreviousKey == tapKey &&
                    now - lastPreviousTap <= ViewConfiguration.getDoubleTapTimeout()
                ) {
                    lastPreviousTap = 0L
                    lastPreviousKey = null
                    music.seekToPreviousMediaItem()
                } else {
                    lastPreviousTap = now
                    lastPreviousKey = tapKey
                    music.seekTo(0L)
                }
            }
        }
        // Clears the double-tap tracking so that a tap on previous after skipping forward restarts
        // the new track instead of jumping back.
        val next = TransportAction(R.drawable.ic_music_next, "Next song") {
            lastPreviousTap = 0L
            lastPreviousKey = null
            ViewerMusicBridge.music?.seekToNextMediaItem()
        }
        nowPlaying.layout.previous = previous
        nowPlaying.layout.next = next
        // mediaId last bound into nowPlaying; it rebinds only when the track changes.
        var nowKey: String? = null

        // Runs once before the UI is built and then on every tick. On a new mediaId it looks up
        // the MediaItemObj in MusicQueue.items by URI string. Otherwise it builds one from the
        // URI, taking the id from the last path segment, for example ".../media/42" gives 42, or 0
        // when that segment is not numeric. The title and artist are refreshed on every call.
        fun updateNow() {
            val music = ViewerMusicBridge.music
            val item = music?.currentMediaItem
            hasCurrent = item != null
            previous.enabled = item != null
            next.enabled = music != null && music.hasNextMediaItem()
            if (item != null && nowKey != item.mediaId) {
                nowKey = item.mediaId
                val song = MusicQueue.items.firstOrNull { it.uri.toString() == item.mediaId }
                    ?: MediaItemObj(
                        Uri.parse(item.mediaId).lastPathSegment?.toLongOrNull() ?: 0L,
                        Uri.parse(item.mediaId),
                        mediaType = 2,
                    )
                nowPlaying.name.text = song.name
                nowPlaying.detail.text = item.mediaMetadata.artist ?: song.folderName ?: ""
                nowPlaying.bind(
                    song,
                    {
                        // The owning activity is looked up at tap time. MusicPlayerActivity opens
                        // its own song settings; otherwise currentSettings is used when given, and
                        // if neither applies the tap does nothing.
                        val owner = this.activity(c)
                        if (owner is MusicPlayerActivity) {
                            owner.openSongSettings(song)
                        } else if (currentSettings != null) {
                            currentSettings(song)
                        }
                    },
                    {
                        // Toggles whichever player the bridge holds at tap time.
                        val player = ViewerMusicBridge.music
                        if (player != null) {
                            if (player.isPlaying) player.pause() else player.play()
                        }
                    },
                )
            }
            if (item != null && music != null) {
                val metadata = music.mediaMetadata
                // Title precedence: currentTitle, then the player's non-blank metadata title, then
                // the item's non-blank title, then displayTitle, then the text already shown.
                nowPlaying.name.text = currentTitle?.invoke(item, metadata)
                    ?: metadata.title?.takeIf { !it.isBlank() }
                    ?: item.mediaMetadata.title?.takeIf { !it.isBlank() }
                    ?: item.mediaMetadata.displayTitle
                    ?: nowPlaying.name.text
                nowPlaying.detail.text = item.mediaMetadata.artist ?: nowPlaying.detail.text
            }
            nowPlaying.updatePlayback()
        }

        // Filled before composition so the first frame already shows the current track.
        updateNow()
        var query by mutableStateOf("")
        // Index into MusicQueueSort.entries, also passed to ChoiceDialog as the current selection.
        // Reordering is only enabled while it is 0.
        var sort = 0
        var sortOpen by mutableStateOf(false)
        // While true, filter returns at once, so the single filter in the reorder's finally block
        // rebuilds everything after all the moves.
        var reordering = false
        // Source indices that pass the query, in sort order; filter replaces it.
        var order: List<Int> = (0 until source.count).toList()
        // Set on dismiss so that the tick and the ads callback stop doing work.
        var closed = false
        // The ads callback reruns filter, which rebuilds the ad rows from ads.enabled and
        // ads.omitted. It is set to null on dismiss.
        var refilter: (() -> Unit)? = null
        val ads = GridNativeAds(c, adPlacement) {
            if (!closed) refilter?.invoke()
        }
        val adRows = SongSheetAdRows()
        adRows.rebuild(order.size, ads.enabled, ads.omitted)
        var entries by mutableStateOf(emptyList<Entry>())
        var entriesRevision by mutableIntStateOf(0)
        // Song entry key to the SongState composed for it; the tick, VisibleSongs and SongList all
        // share it.
        val mounted = LinkedHashMap<String, SongState>()
        // Source revision seen by the last filter; the LaunchedEffect below refilters only when
        // the live revision differs.
        var filteredRevision = source.revision

        // Recomputes order from the query and sort, rebuilds the ad rows around it, and maps each
        // row to an Entry. A negative row.source means an ad slot; otherwise it indexes into
        // order. Bumping entriesRevision rebinds every mounted song row even when the keys did not
        // change. updateCount is false only on the first call, which keeps the count text given to
        // show.
        fun filter(updateCount: Boolean = true) {
            if (reordering) return
            order = musicQueueOrder(
                0 until source.count,
                MusicQueueSort.entries[sort],
                { NameSearch.matches(source.searchText(it), query) },
                source::titleAt,
                source::durationAt,
            )
            adRows.rebuild(order.size, ads.enabled, ads.omitted)
            val occurrences = LinkedHashMap<String, Int>()
            entries = adRows.rows.map { row ->
                if (row.source < 0) Entry("ad:${row.slot}", -1, row.slot)
                else songEntry(source, occurrences, order[row.source])
            }
            filteredRevision = source.revision
            entriesRevision++
            empty = order.isEmpty()
            if (updateCount && count != null) {
                // With countLimit and a blank query, this gives "N" or "N+" when N reaches the
                // limit, for example "50+"; otherwise it gives "N tracks".
                countText = if (countLimit != null && query.isBlank()) {
                    "${order.size}" + if (order.size == countLimit) "+" else ""
                } else {
                    "${order.size} tracks"
                }
            }
        }

        refilter = { filter() }
        filter(false)
        val handler = Handler(Looper.getMainLooper())
        // Runs on the main looper every 500 ms and stops rescheduling once the sheet is closed,
        // the activity is finishing or the dialog is not showing. Each pass refreshes the
        // now-playing row and every mounted row.
        val tick = object : Runnable {
            override fun run() {
                if (closed || activity.isFinishing || !dialog.isShowing) return
                updateNow()
                mounted.values.forEach { it.updatePlayback() }
                handler.postDelayed(this, 500L)
            }
        }
        val view = ComposeView(c)
        view.tag = VisibleSongs { entries.mapNotNull { mounted[it.key] } }
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        view.setContent {
            SharedActivityTheme(activity) {
                val revision = source.revision
                // Catches changed() calls made while the sheet is open; it skips refiltering when
                // filter already ran for this revision.
                LaunchedEffect(revision) {
                    if (revision != filteredRevision) filter()
                }
                val keyboard = LocalSoftwareKeyboardController.current
                val focusManager = LocalFocusManager.current
                var searchFocused by remember { mutableStateOf(false) }
                // Gets whether search is active (a query or focus); the callback clears the query
                // and refilters.
                SharedDialogSearchBack(dialog, query.isNotEmpty() || searchFocused) {
                    query = ""
                    filter()
                }
                if (sortOpen) {
                    ChoiceDialog(
                        "Sort songs",
                        listOf("Original order", "Title A–Z", "Title Z–A", "Duration"),
                        { selected ->
                            sort = selected
                            filter()
                            sortOpen = false
                        },
                        { sortOpen = false },
                        sort,
                    )
                }
                // Turns the count into a label, for example "50+" with countLimit and a blank
                // query gives "50+ upcoming songs", "12" gives "12 total", and "7 tracks" stays as
                // it is.
                val total = countText?.let {
                    if (countLimit != null && query.isBlank()) {
                        "$it upcoming songs"
                    } else if (it.toIntOrNull() != null) {
                        "$it total"
                    } else {
                        it
                    }
                }
                val emptyLabel = if (empty) emptyText else null
                // The list may grow to 95 percent of the screen height, and the content keeps at
                // least 42 percent.
                val listModifier = Modifier.heightIn(max = (c.resources.configuration.screenHeightDp * 0.95f).dp)
                val minHeight = (c.resources.configuration.screenHeightDp * 0.42f).dp
                MusicQueueContent(
                    title,
                    countText,
                    {
                        HeaderAction("Close", { dialog.dismiss() }) {
                            Icon(painterResource(R.drawable.ic_close), null)
                        }
                    },
                    {
                        MusicNowPlayingContent(hasCurrent) {
                            // The now-playing state observes only while this content is composed,
                            // that is, while a current item exists.
                            DisposableEffect(nowPlaying, activity) {
                                nowPlaying.observe(activity)
                                onDispose { nowPlaying.stopObserving() }
                            }
                            SongContent(c, nowPlaying, true)
                        }
                    },
                    emptyLabel,
                    {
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
                            { Text("Search songs") },
                            { Icon(painterResource(R.drawable.ic_search), null) },
                            Modifier.onFocusChanged { searchFocused = it.hasFocus },
                        )
                    },
                    { MusicSortButton({ sortOpen = true }) },
                    {
                        // Dragging is enabled only with a blank query and the original sort, so
                        // the displayed song order can be applied to the source's own positions.
                        SongList(
                            c,
                            source,
                            entries,
                            entriesRevision,
                            mounted,
                            ads,
                            query.isBlank() && sort == 0,
                        ) { keys ->
                            val songKeys = keys.filter { it.startsWith("song:") }
                            val current = entries.filter { it.sourceIndex >= 0 }.map { it.key }.toMutableList()
                            reordering = true
                            try {
                                songKeys.forEachIndexed { target, key ->
                                    val from = current.indexOf(key)
                                    if (from >= 0 && from != target && source.move(from, target)) {
                                        current.add(target, current.removeAt(from))
                                    }
                                }
                            } finally {
                                reordering = false
                                filter()
                            }
                        }
                    },
                    listModifier,
                    minHeight,
                    total,
                )
            }
        }
        // Dismisses the sheet when the activity is destroyed, which runs the same teardown as a
        // user dismissal.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                dialog.dismiss()
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver)
        dialog.setContentView(view)
        // Marks the sheet closed first so a pending tick or ads callback does nothing, then
        // detaches the lifecycle observer, the ads, the artwork, the tick and the composition
        // before calling onDismiss.
        dialog.setOnDismissListener {
            closed = true
            activity.lifecycle.removeObserver(lifecycleObserver)
            refilter = null
            ads.close()
            nowPlaying.clearArtwork()
            handler.removeCallbacks(tick)
            view.disposeComposition()
            onDismiss()
        }
        dialog.show()
        // Started only after show(), because the tick stops as soon as it sees the dialog not
        // showing.
        handler.post(tick)
        // Opens the sheet fully expanded rather than at its peek height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        return Sheet(dialog)
    }
}
