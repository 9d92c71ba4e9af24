package app.iso.gk.ui.viewer

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.LruCache
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import androidx.core.os.BundleCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.ui.offcanvas.RenameMediaDialog
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.ToolBottomNavigation
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.isGranted
import app.iso.gk.utils.shareMedia
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import app.obvoto.shared.controls.MusicArtworkImage
import app.obvoto.shared.controls.MusicFavoriteButton
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicPlaybackControls
import app.obvoto.shared.controls.MusicPlaybackSeek
import app.obvoto.shared.controls.MusicPlaybackTimes
import app.obvoto.shared.controls.MusicPlayerIdentity
import app.obvoto.shared.controls.MusicPlayerPage
import app.obvoto.shared.controls.MusicPlayerPanel
import app.obvoto.shared.controls.MusicPlayerQueuePanel
import app.obvoto.shared.controls.MusicQueueActions
import app.obvoto.shared.music.upcomingMusicIndices
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen music player, a MediaController of [MusicPlaybackService]: artwork with the cover
 * ad host, title, seek bar, transport, favorite and playlist buttons, the Up next queue and the
 * albums sheet, plus the song actions sheet.
 */
@AndroidEntryPoint(app.iso.gk.ui.ThemedActivity::class)
class MusicPlayerActivity : Hilt_MusicPlayerActivity(), MusicPlayerActionsSheet.Host {

    /**
     * Root view of the screen, created in onCreate before onStart can post the tick; the tick
     * reads its touching flag and onCreate assigns its bounds, excludedBounds and navigate
     * callbacks.
     */
    private lateinit var gestureRegion: MusicArtworkGestures.Region

    /**
     * True when the launch intent sets "viewer.mixedMusic"; previous and next then close this
     * screen and report a direction through finish instead of moving inside the player queue.
     */
    private val browsingMedia: Boolean
        get() = intent.getBooleanExtra("viewer.mixedMusic", false)

    /**
     * Runs media deletion and reports back through three LiveData streams observed in onCreate.
     */
    private val deletion: DeleteMediaViewModel by viewModels()

    /**
     * Result of the system consent dialog for deleting a song. On RESULT_OK the pending delete is
     * retried; any other result clears deleting so the actions sheet accepts actions again.
     */
    private val deletePermission = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) {
        if (it.resultCode == Activity.RESULT_OK) {
            deletion.deletePendingMedia()
            return@registerForActivityResult
        }
        deleting = false
    }

    /**
     * Result of the copy or move destination picker started from the "Copy" and "Move" actions.
     */
    private val transferPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A copy leaves the song where it was; only a move needs handling.
            if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) {
                return@registerForActivityResult
            }
            // A move takes the song out of its old place and out of the queue.
            lifecycleScope.launch {
                // transferMovedItems runs on lifecycleScope, so it is cancelled if the activity is
                // destroyed first.
                transferMovedItems(result, this@MusicPlayerActivity)
            }
        }
    }

    /**
     * Result of MusicTagsActivity, which is launched for rename, tag editing and cover changes;
     * the edited item comes back under "MediaKey" with the new tags as string extras.
     */
    private val tagsEditor = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        // Without an edited item in the result nothing is updated or refreshed.
        val edited = result.data?.let {
            IntentCompat.getParcelableExtra(it, "MediaKey", MediaItemObj::class.java)
        } ?: return@registerForActivityResult
        // dateModified is stored in whole seconds: the millisecond clock divided by 1000.
        val updated = edited.copy(dateModified = System.currentTimeMillis() / 1000)
        // Matches queue entries by uri, so every queue entry with the edited uri is replaced with
        // the updated copy.
        MusicQueue.items = MusicQueue.items.map { if (it.uri == edited.uri) updated else it }
        // Push the edited tags into the player's copy of the song as well.
        val player: Player? = controller ?: ViewerMusicBridge.music
        if (player != null) {
            // Scans every index, so a song queued more than once has all of its copies updated.
            for (i in 0 until player.mediaItemCount) {
                if (player.getMediaItemAt(i).mediaId == edited.uri.toString()) {
                    val mediaItem = player.getMediaItemAt(i)
                    val metadata = mediaItem.mediaMetadata.buildUpon()
                        .setTitle(result.data?.getStringExtra("title"))
                        .setArtist(result.data?.getStringExtra("artist"))
                        .setAlbumTitle(result.data?.getStringExtra("album"))
                        .build()
                    // The mediaId is kept, so later lookups by uri still find this item. A tag
                    // extra missing from the result sets that field to null, and trackTitle then
                    // falls back to other title sources.
                    player.replaceMediaItem(i, mediaItem.buildUpon().setMediaMetadata(metadata).build())
                }
            }
        }
        // Drops the running title lookup and the cached title for this uri so the next refresh
        // reads the edited title instead of a stale one.
        titleLookup?.cancel()
        titleLookupIds = emptySet()
        knownTitles.remove(edited.uri.toString())
        // Clearing artworkTrack makes refresh re-decode the cover, which picks up a changed song
        // cover; clearing favoriteUri makes resolveFavoriteMedia resolve the item again.
        artworkTrack = null
        favoriteUri = null
        refresh()
    }

    /**
     * Main-thread handler that runs the tick; onStop removes the tick from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Compose state: each write below recomposes the parts of the page that read it.
     */
    internal var songTitle by mutableStateOf("Music")
    private var songDetail by mutableStateOf("")
    private var elapsed by mutableStateOf("0:00")
    private var total by mutableStateOf("0:00")
    private var artworkImage by mutableStateOf<ImageBitmap?>(null)
    /**
     * Position and duration in milliseconds as doubles for MusicPlaybackSeek; both are clamped to
     * 0 or more by the tick.
     */
    private var playbackPosition by mutableStateOf(0.0)
    private var playbackDuration by mutableStateOf(0.0)
    /**
     * mediaId of the playing item, or an empty string when none; the seek bar uses it to ignore
     * seeks meant for a previous track.
     */
    private var playbackKey by mutableStateOf("")
    private var playing by mutableStateOf(false)
    private var shuffleEnabled by mutableStateOf(false)
    private var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)
    /**
     * Timeline indices after the current item in play order, rebuilt by refresh. It is not Compose
     * state, so the label and queue rows change only through updateQueueLabel and
     * queueSongs.changed.
     */
    private var upcoming: List<Int> = emptyList()
    internal var queueRows: List<Int> = emptyList()
    private var queueTitle by mutableStateOf("Up next")
    private var queueDescription by mutableStateOf("Up next \u00b7 0 tracks")
    /**
     * Compared by reference in refresh, so a new array with the same content still triggers a new
     * decode.
     */
    private var artworkBytes: ByteArray? = null
    /**
     * Cover key of the shown artwork in the form "mediaId:storedCoverPath"; null forces the next
     * refresh to decode again.
     */
    private var artworkTrack: String? = null
    private var artworkJob: Job? = null
    /**
     * Null before the controller connects and after onStop; every use checks for null.
     */
    internal var controller: MediaController? = null
    /**
     * Pending or connected controller future. The connection listener compares against it to
     * ignore a connection that onStop released or a later onStart replaced.
     */
    private var future: ListenableFuture<MediaController>? = null

    /** Phase of the rotating queue label. */
    private var countPhase = 0

    /**
     * Uptime in ms when the queue label next rotates. Starting at 0 makes the first tick rotate at
     * once: countPhase goes from 0 to 1, so the track count shows first.
     */
    private var nextQueueLabelChange = 0L

    /**
     * Created once in onCreate and handed to the AndroidView in artworkPanel and to the cover ad,
     * so both use the same view instance.
     */
    private lateinit var artworkFrame: FrameLayout

    /**
     * Exists only between onStart and onStop; every use is null-safe.
     */
    private var coverAd: MusicCoverNativeAd? = null

    /** Last cover ad gate generation this activity adopted. */
    private var coverAdGeneration = -1L

    /** Titles known per media id. */
    internal val knownTitles = LruCache<String, String>(128)

    /** Media ids whose titles were already looked up. */
    private var titleLookupIds = emptySet<String>()

    /**
     * Background job filling knownTitles for queue items that have no title in their metadata.
     */
    private var titleLookup: Job? = null

    /**
     * Shared source for the Up next rows; refresh calls changed() on it after rebuilding upcoming.
     */
    internal val queueSongs = QueueSongs(this)

    /**
     * Row state of the landscape queue, kept in insertion order; the tick calls updatePlayback on
     * each entry every 500 ms.
     */
    private val landscapeSongs = LinkedHashMap<String, MusicQueueUi.SongState>()

    /**
     * The open Up next sheet, or null; showUpNext checks isShowing so only one opens.
     */
    internal var queueDialog: BottomSheetDialog? = null

    /**
     * The open albums sheet, or null; its dismiss callback clears it.
     */
    private var albumsDialog: BottomSheetDialog? = null

    /**
     * Song list of one album, opened from the albums sheet and cleared when it is dismissed.
     */
    private var albumSongsDialog: BottomSheetDialog? = null

    /**
     * Library item for the playing track, used by the favorite and playlist buttons, the tags
     * button and the actions sheet when no queue song is chosen.
     */
    internal var favoriteMedia: MediaItemObj? = null

    /**
     * The uri favoriteMedia was resolved for. Setting it to null forces resolveFavoriteMedia to
     * look the item up again on the next refresh.
     */
    internal var favoriteUri: Uri? = null

    private var favoriteLookup: Job? = null

    /**
     * True while a favorite toggle is running; it disables the button and blocks a second toggle.
     */
    private var favoriteBusy = false

    private var favoriteEnabled by mutableStateOf(false)

    private var favoriteActive by mutableStateOf(false)

    private var favoriteVisible by mutableStateOf(true)

    /**
     * Set when a delete starts; cleared when consent is refused, deletion fails or the item is
     * reported deleted. While set, the actions sheet accepts no actions.
     */
    private var deleting = false

    /**
     * Whether playback was running when the delete started, so it resumes only in that case.
     */
    private var resumeAfterDelete = false

    /**
     * Saved in onSaveInstanceState so a recreated activity does not load the launch intent's queue
     * a second time.
     */
    private var submitted = false

    /**
     * True while the seek bar is dragged; the tick then leaves the elapsed label to the drag
     * preview and the cover ad may not show.
     */
    private var scrubbing = false

    /**
     * Display name of intent.data, looked up in onStart; trackTitle uses it only for the item
     * whose mediaId equals that uri.
     */
    private var externalFilename: String? = null

    /**
     * Direction (-1 or +1) of the last browse navigation, returned in the result built by finish.
     */
    private var mediaDirection = 0

    /**
     * Uptime of the last restart tap, or 0 after a double tap or onStop.
     */
    private var previousTapAt = 0L

    /**
     * Index and uri of the track that was restarted by the last tap; a double tap counts only on
     * the same track.
     */
    private var previousTapTrack: String? = null

    /**
     * Song chosen from a queue or album list for the actions sheet; null means the sheet acts on
     * the current track.
     */
    internal var queueSettingsSong: MediaItemObj? = null

    private val favorites: FavoritesViewModel by viewModels()

    /**
     * When access is granted the albums sheet opens right away; a refusal only shows a toast.
     */
    private val audioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) showMusicAlbums() else Toast.makeText(
            this, "Allow music access to browse albums", Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Repeats every 500 ms on the main thread from the moment the controller connects until onStop
     * removes it.
     */
    private val tick = object : Runnable {
        override fun run() {
            controller?.let {
                // Runs only when a controller is connected; the queue label rotation and landscape
                // row updates below run either way.
                playbackKey = it.currentMediaItem?.mediaId ?: ""
                // duration is negative while unknown, so both values are clamped to 0 for the seek
                // bar.
                playbackPosition = it.currentPosition.coerceAtLeast(0L).toDouble()
                playbackDuration = it.duration.coerceAtLeast(0L).toDouble()
                // While scrubbing, onPreview owns the elapsed label and this would overwrite the
                // dragged time.
                if (!scrubbing) elapsed = label(it.currentPosition)
                total = label(it.duration)

                // A new gate generation drops and reloads the cover ad.
                val gate = MusicCoverAdSession.gate
                // Also runs when the gate's generation changes while the screen is visible, not
                // only on start.
                if (coverAdGeneration != gate.generation) {
                    coverAdGeneration = gate.generation
                    coverAd?.dismiss()
                    coverAd?.preload()
                }
                // The ad may only show while the artwork is focused, not being
                // scrubbed and large enough.
                val clickable = hasWindowFocus() &&
                    !scrubbing &&
                    coverAd?.enabled == true &&
                    artworkFrame.height >= 140.dp()
                // The gate receives position, duration, whether it is playing, whether the ad can
                // be clicked now, and whether the artwork region is touched; a true result shows
                // the ad.
                if (gate.opportunity(
                        it.currentPosition,
                        it.duration,
                        it.isPlaying,
                        clickable,
                        gestureRegion.touching,
                    )
                ) {
                    coverAd?.show()
                }
                // Called every tick with the current touch state, whether or not the ad was just
                // shown.
                coverAd?.expire(gestureRegion.touching)
            }
            // Rotate the queue label every three seconds.
            if (SystemClock.uptimeMillis() >= nextQueueLabelChange) {
                // countPhase cycles 0, 1, 2: "Up next", the track count, then the first upcoming
                // title.
                countPhase = (countPhase + 1) % 3
                nextQueueLabelChange = SystemClock.uptimeMillis() + 3_000
                updateQueueLabel()
            }
            landscapeSongs.values.forEach { it.updatePlayback() }
            // Reposts itself; handler.removeCallbacks in onStop is what ends the loop.
            handler.postDelayed(this, 500)
        }
    }

    /**
     * In browse mode it pauses and finishes with the direction saved for the result; isFinishing
     * stops a repeated key or swipe from finishing twice. Otherwise it moves within the player
     * queue; a positive direction means next.
     */
    private fun navigateMedia(direction: Int) {
        if (browsingMedia) {
            if (!isFinishing) {
                mediaDirection = direction
                controller?.pause()
                finish()
            }
        } else {
            controller?.let {
                if (direction > 0) it.seekToNextMediaItem() else it.seekToPreviousMediaItem()
            }
        }
    }

    /** One tap restarts the track; a second tap on the same track goes to the previous one. */
    private fun restartOrPrevious() {
        val controller = controller ?: return
        // Includes the queue index, so the same song queued at two positions counts as two tracks.
        val track = "${controller.currentMediaItemIndex}:${controller.currentMediaItem?.localConfiguration?.uri}"
        val now = SystemClock.uptimeMillis()
        // Example: a tap at 10 000 ms restarts the track; a second tap on the same track at 10 200
        // ms, within a 300 ms double-tap timeout, goes to the previous one. A tap at 10 400 ms
        // would only restart again.
        if (previousTapAt != 0L && previousTapTrack == track &&
            now - previousTapAt <= ViewConfiguration.getDoubleTapTimeout()
        ) {
            // Resets the tap state, so a third quick tap restarts the new track instead of
            // skipping back again.
            previousTapAt = 0L
            previousTapTrack = null
            if (browsingMedia) {
                navigateMedia(-1)
                return
            }
            controller.seekToPreviousMediaItem()
            return
        }
        previousTapAt = now
        previousTapTrack = track
        // A first tap, a tap on a different track or a late tap only restarts the current track.
        controller.seekTo(0L)
    }

    /**
     * Returns the first non-blank, trimmed candidate in this order: live title, item title, cached
     * lookup, the external display name for the launch uri, the item display title, the live
     * display title. Example: an item with only a display title of "  song.mp3 " gives "song.mp3";
     * none at all gives "Audio file".
     */
    internal fun trackTitle(item: MediaItem, live: MediaMetadata? = null): String =
        sequenceOf<CharSequence?>(
            live?.title,
            item.mediaMetadata.title,
            knownTitles[item.mediaId],
            externalFilename.takeIf { item.mediaId == intent.data?.toString() },
            item.mediaMetadata.displayTitle,
            live?.displayTitle,
        ).mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
            .firstOrNull() ?: "Audio file"

    /**
     * Finds the current and upcoming items with no title and no cached title and starts one batch
     * lookup for them.
     */
    private fun loadQueueTitles(player: Player) {
        val items = listOfNotNull(player.currentMediaItem) + upcoming.map(player::getMediaItemAt)
        val unknown = items.filter {
            it.mediaMetadata.title.isNullOrBlank() && knownTitles[it.mediaId] == null
        }.distinctBy(MediaItem::mediaId)
        val ids = unknown.map(MediaItem::mediaId)

        // A running lookup already covers every id still missing a title.
        if (titleLookup?.isActive == true && ids.all(titleLookupIds::contains)) return

        // A new id set replaces the running job. The set is recorded even when empty, so an empty
        // set also cancels a lookup that is no longer needed.
        titleLookup?.cancel()
        titleLookupIds = ids.toSet()
        if (unknown.isEmpty()) return

        // Snapshot of the queue taken now, so the lookup uses the queue as it was when it started.
        val queue = MusicQueue.items

        titleLookup = lifecycleScope.launch {
            loadQueueTitlesInBatches(unknown, queue)
        }
    }

    /**
     * Converts dp to pixels with the screen density, truncating; at density 2.75, 140 dp is 385
     * px.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * Minutes and seconds; example: 65 432 ms gives "1:05". Negative times, such as an unknown
     * duration, give "0:00".
     */
    private fun label(ms: Long): String = "%d:%02d".format(ms.coerceAtLeast(0) / 60_000, ms.coerceAtLeast(0) / 1_000 % 60)
    /**
     * Resolves a theme color attribute, with -1 when the attribute is missing.
     */
    private fun color(attr: Int) = MaterialColors.getColor(this, attr, -1)

    private fun togglePlayback() {
        controller?.let {
            if (it.isPlaying) it.pause() else it.play()
        }
    }

    /**
     * Builds one transport button whose accessibility text joins description, state and tooltip
     * with " · ", dropping a state equal to the description. Example: repeat passes "Repeat one"
     * twice, so the text is just "Repeat one".
     */
    @Composable
    private fun playbackButton(
        drawable: Int,
        description: String,
        active: Boolean = false,
        state: String? = null,
        tooltip: String? = null,
        onClick: () -> Unit,
    ) {
        MusicPlaybackButton(
            description = listOfNotNull(description, state?.takeIf { it != description }, tooltip).joinToString(" · "),
            onClick = onClick,
            selected = active,
            hoverColor = Color(ContextCompat.getColor(this, R.color.media_hover)),
            icon = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            },
        )
    }

    /**
     * Space toggles playback and left or right arrows navigate; returning true marks the key as
     * handled.
     */
    override fun keyboardMedia(key: Int) = when (key) {
        KeyEvent.KEYCODE_SPACE -> togglePlayback().let { true }
        KeyEvent.KEYCODE_DPAD_LEFT -> navigateMedia(-1).let { true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> navigateMedia(1).let { true }
        else -> false
    }

    /**
     * Uri of the playing item, taken from its local configuration, else parsed from its mediaId;
     * null without a controller or item.
     */
    override fun quickTapSource(): Uri? =
        controller?.currentMediaItem?.localConfiguration?.uri
            ?: controller?.currentMediaItem?.mediaId?.let(Uri::parse)

    /**
     * Observers are registered before the layout is built, and the root view exists before
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model emits an IntentSender when the system must confirm the delete; the answer
        // reaches deletePermission.
        deletion.permissionForDeleteMedia.observe(this) { intentSender ->
            intentSender?.let {
                deletePermission.launch(IntentSenderRequest.Builder(it).build())
            }
        }
        // A false value means the delete failed, so the delete flag is cleared and the user is
        // told.
        deletion.mediaDeleted.observe(this) { deleted ->
            if (!deleted) {
                deleting = false
                Toast.makeText(this, "Song could not be deleted", Toast.LENGTH_LONG).show()
            }
        }
        // A deleted item is removed from the player, the shared queue and the favorite state.
        deletion.mediaItemDeleted.observe(this) { item ->
            if (item != null) {
                deleting = false
                val player = controller ?: ViewerMusicBridge.music
                player?.let { current ->
                    for (index in current.mediaItemCount - 1 downTo 0) {
                        if (current.getMediaItemAt(index).mediaId == item.uri.toString()) {
                            current.removeMediaItem(index)
                        }
                    }
                    // Resumes only if something is left and playback was running before the delete
                    // paused it.
                    if (current.mediaItemCount > 0 && resumeAfterDelete) current.play()
                }
                MusicQueue.items = MusicQueue.items.filterNot { it.uri == item.uri }
                favoriteUri = null
                refresh()
                // Closes the screen once the queue is empty; with no player at all this check is
                // false and the screen stays.
                if (player?.mediaItemCount == 0) finish()
            }
        }
        // A result without a MediaItemObj under "renamedSingle" only refreshes the view.
        supportFragmentManager.setFragmentResultListener(RenameMediaDialog.RESULT, this) { _, b ->
            val incoming = BundleCompat.getParcelable(b, "renamedSingle", MediaItemObj::class.java)
                ?: return@setFragmentResultListener refresh()
            // Apply the in-place rename to the service-owned queue.
            val matched = MusicQueue.items.firstOrNull { it.id == incoming.id }
                ?: favoriteMedia?.takeIf { it.id == incoming.id }
            // Migrate the per-song cover override off the pre-rename uri so it keeps applying.
            matched?.uri?.let { oldUri ->
                MusicCoverStore.renamed(this, oldUri.toString(), incoming.uri.toString())
            }
            // Replaces by id, since the uri changes on rename.
            MusicQueue.items = MusicQueue.items.map { if (it.id == incoming.id) incoming else it }
            // Keep the live player item in sync by mediaId (now matches the new uri).
            controller?.let { c ->
                for (i in 0 until c.mediaItemCount) {
                    // Compares against the old uri of the matched item. The replacement item gets
                    // the new uri as mediaId and only the renamed display title as metadata.
                    if (c.getMediaItemAt(i).mediaId == matched?.uri.toString()) {
                        c.replaceMediaItem(i, MediaItem.Builder()
                            .setMediaId(incoming.uri.toString())
                            .setUri(incoming.uri!!)
                            .setMediaMetadata(MediaMetadata.Builder()
                                .setDisplayTitle(incoming.nameRaw ?: incoming.name).build())
                            .build())
                    }
                }
            }
            // Keep the Activity-owned identity in sync (covers the queueless single-track path).
            if (favoriteMedia?.id == incoming.id) intent.putExtra("MediaKey", incoming)
            // Clearing favoriteUri makes the next refresh resolve the favorite item again under
            // the new uri.
            favoriteUri = null
            favoriteMedia = incoming
            refresh()
        }
        // False on a first launch, so the launch intent's queue is loaded when the controller
        // connects.
        submitted = savedInstanceState?.getBoolean("submitted") ?: false

        // Vertical container: the Compose page takes all remaining height through weight 1.
        val region = MusicArtworkGestures.Region(this).apply { orientation = LinearLayout.VERTICAL }
        gestureRegion = region
        ExpandedHeaderActions.applyPageBackground(region)
        // Read once here; the same value picks the layout, the queue placement and the bottom bar
        // tabs.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // The tag lets other code find this frame as the cover ad host.
        artworkFrame = FrameLayout(this).apply { tag = "musicArtworkAdHost" }
        // Gestures are ignored over the artwork host while it shows the cover ad.
        region.excludedBounds = {
            val location = IntArray(2)
            if (coverAd?.showing == true && artworkFrame.isShown) {
                // Screen coordinates of the frame, so swipes that start over the showing ad are
                // not taken as navigation; when no ad shows an empty Rect excludes nothing.
                artworkFrame.getLocationOnScreen(location)
                Rect(location[0], location[1], location[0] + artworkFrame.width, location[1] + artworkFrame.height)
            } else Rect()
        }
        // Swipes on the region call navigateMedia with their direction.
        region.navigate = ::navigateMedia
        // These rects are filled by geometry as the layout settles; the bounds lambda reads them
        // each time, so it sees the latest layout.
        val artworkBounds = Rect()
        val playerPanel = Rect()
        val identityPanel = Rect()
        // The gesture area covers the artwork and the player panel.
        region.bounds = { Rect(artworkBounds).apply { union(playerPanel) } }

        // Disposed with the view tree's lifecycle rather than on detach from the window.
        region.addView(ComposeView(this).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedActivityTheme(this@MusicPlayerActivity) {
                    val contentView = LocalView.current
                    MusicPlayerPage(
                        landscape,
                        { playbackPanel(playerPanel, identityPanel, artworkBounds, landscape, contentView) },
                        { expanded -> musicQueueActions(expanded) },
                        {
                            MusicPlayerQueuePanel(
                                title = queueTitle,
                                description = queueDescription,
                                landscapeQueue = landscape,
                                content = {
                                    IconButton(onClick = ::showSongOptions) { musicPlayerEditTagsIcon() }
                                },
                                upNext = {
                                    if (landscape) MusicQueueUi.UpcomingTracks(
                                        this@MusicPlayerActivity,
                                        queueSongs,
                                        landscapeSongs,
                                    )
                                },
                                onShowUpNext = if (landscape) {
                                    // In landscape the queue is shown inline, so there is no Up
                                    // next sheet button; remember keeps one lambda instance across
                                    // recompositions.
                                    null
                                } else remember(this@MusicPlayerActivity) { { showUpNext() } },
                                modifier = if (landscape) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
                                containerColor = Color(color(R.attr.colorSurfaceContainer)),
                            )
                        },
                        bottomBar = {
                            ToolBottomNavigation.Content(
                                this@MusicPlayerActivity,
                                R.id.musicAlbumsFragment,
                                buildSet {
                                    // Bottom bar tabs; landscape also gets the library tab.
                                    add(R.id.albumsFragment)
                                    add(R.id.musicAlbumsFragment)
                                    add(R.id.favoritesFragment)
                                    add(R.id.bottomSettings)
                                    if (landscape) add(R.id.libraryFragment)
                                },
                                destinationAction = remember(this@MusicPlayerActivity) { { tab: Int ->
                                    // These flags bring an existing MainActivity forward instead of
                                    // stacking a new one, and the extra selects the tab.
                                    startActivity(Intent(this@MusicPlayerActivity, MainActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        .putExtra("music.navigate.tab", tab))
                                    // The player closes after handing the chosen tab to
                                    // MainActivity.
                                    finish()
                                } },
                                viewTag = "musicBottomBar",
                            )
                        },
                    )
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(region)

        // Any change to the favorites list re-derives the favorite button state for the current
        // item.
        favorites.favorites.observe(this) { list ->
            onFavoritesChanged(list.map { it.uri.toString() })
        }
        // The root view is padded by the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(region, ::applySystemBarInsets)
    }

    /** Records the composable's bounds, relative to [view], into [rect]. */
    private fun geometry(view: View, rect: Rect): Modifier = Modifier.onGloballyPositioned { coordinates ->
        val origin = IntArray(2)
        // Subtracts the view's window origin so the stored rect is relative to that view, not to
        // the window.
        view.getLocationInWindow(origin)
        val bounds = coordinates.boundsInWindow()
        rect.set(
            bounds.left.toInt() - origin[0],
            bounds.top.toInt() - origin[1],
            bounds.right.toInt() - origin[0],
            bounds.bottom.toInt() - origin[1],
        )
    }

    // Playback panel: identity, artwork, playback times, controls, and the favorite and playlist buttons.
    @Composable
    private fun playbackPanel(
        playerPanel: Rect,
        identityPanel: Rect,
        artworkBounds: Rect,
        compact: Boolean,
        effectiveLayoutDescription: View,
    ) {
        // Each slot's bounds are stored in the rects from onCreate; the seek bar gets a fresh Rect
        // that nothing reads.
        MusicPlayerPanel(
            identity = {
                MusicPlayerIdentity(
                    songTitle,
                    songDetail,
                    Modifier.fillMaxWidth().then(geometry(effectiveLayoutDescription, identityPanel)),
                )
            },
            seek = { musicSeekBar(Rect(), effectiveLayoutDescription) },
            times = { MusicPlaybackTimes(elapsed, total) },
            controls = { musicPlaybackControls(compact) },
            modifier = Modifier.fillMaxSize()
                .then(geometry(effectiveLayoutDescription, playerPanel))
                .semantics { contentDescription = "Music playback panel" },
            artwork = {
                Box(modifier = Modifier.fillMaxSize().then(geometry(effectiveLayoutDescription, artworkBounds))) {
                    // The artwork slot records its bounds in artworkBounds, which the gesture
                    // region unions with the panel.
                    artworkPanel()
                }
            },
            favorite = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Button state comes from refreshFavorite: active when the item is in
                    // favorites, disabled while busy or without an item, hidden for Recycle Bin
                    // items.
                    MusicFavoriteButton(
                        active = favoriteActive,
                        enabled = favoriteEnabled,
                        visible = favoriteVisible,
                        onClick = ::toggleFavorite,
                        backgroundColor = Color(ContextCompat.getColor(this@MusicPlayerActivity, R.color.media_favorite_surface)),
                    ) {
                        Icon(
                            painter = painterResource(
                                if (favoriteActive) R.drawable.ic_favorites
                                else R.drawable.ic_not_favorite
                            ),
                            contentDescription = null,
                            tint = Color(
                                ContextCompat.getColor(
                                    this@MusicPlayerActivity,
                                    if (favoriteActive) R.color.favorite_active else android.R.color.white
                                )
                            ),
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                    // Does nothing until the current track resolves to a library item.
                    MusicPlaybackButton(
                        description = "Add to playlist",
                        onClick = {
                            favoriteMedia?.let { media -> MusicPlaylists.choose(this@MusicPlayerActivity, media) }
                        },
                        modifier = Modifier.size(48.dp),
                        icon = musicPlayerPlaylistAddIcon,
                    )
                }
            },
            backgroundColor = Color(color(R.attr.colorSurfaceContainer)),
        )
    }

    /** The cover: the decoded artwork (or the audio icon), the ad host above it, and the tags button. */
    @Composable
    private fun BoxScope.artworkPanel() {
        // Read once so the remembered painter and the fallback check use the same bitmap; the
        // painter is rebuilt only when the bitmap changes.
        val artworkImage = artworkImage
        val painter = remember(artworkImage) { artworkImage?.let { BitmapPainter(it) } }
        // Shows the audio icon while no artwork is decoded.
        MusicArtworkImage(painter = painter ?: painterResource(R.drawable.ic_audiotrack))
        // Places the shared artwork frame over the cover at the same size, so the ad covers the
        // artwork.
        AndroidView(
            factory = { artworkFrame },
            modifier = Modifier.matchParentSize(),
        )
        // Opens the tag editor for the resolved item; it does nothing until favoriteMedia is
        // known.
        IconButton(
            onClick = { favoriteMedia?.let { tagsEditor.launch(MusicTagsActivity.intent(this@MusicPlayerActivity, it)) } },
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_more_vert),
                contentDescription = "Edit tags",
                tint = Color.White,
            )
        }
    }

    @Composable
    private fun musicSeekBar(
        rect: Rect,
        view: View,
    ) {
        val activity = this
        // The mediaId at composition time; a seek issued after the track changed is dropped.
        val itemId = activity.playbackKey
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .then(geometry(view, rect)),
            contentAlignment = Alignment.TopStart,
        ) {
            // onPreview gets null when dragging ends. The flag is then cleared and the elapsed
            // label goes back to the real position; while dragging, a request of 65000.0 shows
            // label(65000).
            MusicPlaybackSeek(
                itemKey = itemId,
                position = activity.playbackPosition,
                duration = activity.playbackDuration,
                onSeek = { requested ->
                    // Only seek when the controller still plays the item this bar was built for.
                    val controller = activity.controller?.takeIf { it.currentMediaItem?.mediaId == itemId }
                    controller?.seekTo(requested.toLong())
                },
                onPreview = { requested ->
                    activity.scrubbing = requested != null
                    activity.elapsed = activity.label((requested ?: activity.playbackPosition).toLong())
                },
            )
        }
    }

    @Composable
    private fun musicPlaybackControls(
        compact: Boolean,
    ) {
        val activity = this
        // Five buttons in order: shuffle, restart or previous, play or pause, next, repeat.
        MusicPlaybackControls(
            controls = listOf<@Composable () -> Unit>(
                {
                    val label = if (activity.shuffleEnabled) "Shuffle on" else "Shuffle off"
                    val enabled = activity.shuffleEnabled
                    activity.playbackButton(R.drawable.ic_music_shuffle, label, enabled) {
                        // Flips the mode on the controller; the shuffleEnabled state changes only
                        // when refresh reads it back.
                        activity.controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
                    }
                },
                {
                    activity.playbackButton(R.drawable.ic_music_previous, "Restart song; double tap for previous track", tooltip = "Tap to restart · Double tap for previous song") {
                        activity.restartOrPrevious()
                    }
                },
                {
                    val icon = if (activity.playing) R.drawable.ic_pause else R.drawable.ic_play
                    val label = if (activity.playing) "Pause" else "Play"
                    activity.playbackButton(icon, label) { activity.togglePlayback() }
                },
                {
                    val label = if (activity.browsingMedia) "Next media" else "Next track"
                    // In browse mode next closes the player and reports +1 instead of moving in
                    // the queue.
                    activity.playbackButton(R.drawable.ic_music_next, label) { activity.navigateMedia(+1) }
                },
                {
                    val label = when (activity.repeatMode) {
                        Player.REPEAT_MODE_ONE -> "Repeat one"
                        Player.REPEAT_MODE_ALL -> "Repeat all"
                        else -> "Repeat off"
                    }
                    val icon = if (activity.repeatMode == Player.REPEAT_MODE_ONE) {
                        R.drawable.ic_music_repeat_one
                    } else {
                        R.drawable.ic_music_repeat
                    }
                    // Passes the label as state as well, and the button is marked selected for any
                    // repeat mode except off.
                    activity.playbackButton(icon, label, activity.repeatMode != Player.REPEAT_MODE_OFF, label) {
                        // Cycles off -> one -> all -> off.
                        activity.controller?.let { it.repeatMode = (it.repeatMode + 1) % 3 }
                    }
                },
            ),
            buttonSize = if (compact) 48.dp else 56.dp,
        )
    }

    @Composable
    private fun musicQueueActions(
        visible: Boolean,
    ) {
        // Albums and favorites shortcuts, shown when the page reports them as visible.
        MusicQueueActions(
            visible,
            ::showMusicAlbums,
            ::loadFavoriteMusic,
            musicPlayerAlbumIcon,
            musicPlayerFavoritesIcon,
        )
    }

    /**
     * The list is ignored; refreshFavorite reads the view model's value itself.
     */
    private fun onFavoritesChanged(favorites: List<String>) = refreshFavorite()

    /**
     * Consuming the insets stops child views from padding for the system bars again.
     */
    private fun applySystemBarInsets(
        bars: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val system = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        bars.setPadding(system.left, system.top, system.right, system.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    /**
     * Example: 3 upcoming tracks gives "3 tracks", 1 gives "1 track", and exactly 100 gives "100+
     * tracks". The title follows countPhase while the description always carries the count.
     */
    fun updateQueueLabel() {
        val count = upcoming.size
        val countText = if (count == 0) {
            "0 tracks"
        } else "${count}${if (count == 100) "+" else ""} ${if (count == 1) "track" else "tracks"}"
        // Title of the first upcoming item, or null with no upcoming item or no controller.
        val label = upcoming.firstOrNull()?.let { controller?.getMediaItemAt(it) }?.let { trackTitle(it) }
        val primary = when (countPhase) {
            1 -> countText
            2 -> label ?: "No upcoming song"
            else -> "Up next"
        }
        queueTitle = primary
        queueDescription = "Up next · $countText"
    }

    /**
     * Points the actions sheet at a song from a list instead of the current track.
     */
    fun openSongSettings(item: MediaItemObj) {
        queueSettingsSong = item
        MusicPlayerActionsSheet.show(supportFragmentManager)
    }

    /**
     * Only one Up next sheet opens; its dismiss clears the reference so it can open again.
     */
    private fun showUpNext() {
        if (queueDialog?.isShowing == true) return
        // Passes 100 as the second count argument next to the number of upcoming tracks.
        val new = MusicQueueUi.show(this,
            "Up next", queueSongs, "No upcoming songs",
            upcoming.size, 100,
            currentSettings = ::openSongSettings,
            currentTitle = ::trackTitle,
            onDismiss = { queueDialog = null },
        ).dialog
        queueDialog = new
        updateQueueLabel()
    }

    /**
     * Asks for audio access first when it is missing; the permission result opens the sheet again.
     */
    fun showMusicAlbums() {
        if (albumsDialog?.isShowing == true) return

        // READ_MEDIA_AUDIO from API 33, the storage permission below it.
        val permission = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else Manifest.permission.READ_EXTERNAL_STORAGE

        if (!isGranted(permission, this)) {
            audioPermission.launch(permission)
            return
        }
        // First callback plays a whole album, second opens its song list, third clears the
        // reference on dismiss.
        albumsDialog = MusicAlbumSheet.show(
            this,
            { album ->
                loadMusicQueue(album.mediaItems)
                // Jumps to the start of the first album song, overriding the position
                // loadMusicQueue keeps for a matching current track.
                controller?.seekToDefaultPosition(0)
            },
            { album, titles ->
                if (albumSongsDialog?.isShowing == true) return@show

                albumSongsDialog = MusicQueueUi.showSongs(
                    this, album.name, album.mediaItems,
                    { item -> titles[item.id] ?: (item.nameRaw ?: item.name) },
                    { item -> openSongSettings(item) },
                    { index ->
                        MusicQueue.play(this, album.mediaItems, index)
                        // Closes both sheets after a song starts.
                        albumSongsDialog?.dismiss()
                        albumsDialog?.dismiss()
                    },
                    onDismiss = {
                        albumSongsDialog = null
                    },
                ).dialog
            },
            { albumsDialog = null }
        )
    }

    fun loadFavoriteMusic() {
        // Without a controller nothing loads and no message shows.
        if (controller == null) return

        // Keeps audio items with a uri outside the Recycle Bin, one per uri.
        val queue = favorites.favorites.value.orEmpty()
            .filter {
                it.isAudio && it.uri != null && !RecycleBinUtil.isRecycleBinMedia(it)
            }
            .distinctBy { it.uri }

        if (queue.isEmpty()) {
            Toast.makeText(
                this,
                "No favorited music yet",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        loadMusicQueue(queue)
    }

    /**
     * Passes the items through MusicSongOrder.apply, replaces the shared and player queue and
     * starts playback.
     */
    private fun loadMusicQueue(input: List<MediaItemObj>) {
        val queue = MusicSongOrder.apply(this, input)

        val player = controller ?: return
        if (queue.isEmpty()) return

        // If the playing track is in the new queue, playback stays on it at the same position.
        // Example: current track at 42 000 ms found at index 3 starts index 3 at 42 000 ms;
        // otherwise index 0 at 0 ms.
        val startLocal = queue.indexOfFirst {
            it.uri.toString() == player.currentMediaItem?.mediaId
        }
        val startPosition = if (startLocal >= 0) player.currentPosition else 0L

        // Set before the player's queue so lookups by uri during refresh find the new items.
        MusicQueue.items = queue
        player.setMediaItems(
            queue.map {
                MediaItem.Builder()
                    .setMediaId(it.uri.toString())
                    .setUri(it.uri!!)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setDisplayTitle(it.nameRaw ?: it.name)
                            .build()
                    )
                    .build()
            },
            startLocal.coerceAtLeast(0),
            startPosition
        )
        player.prepare()
        player.play()
        refresh()
    }

    /**
     * Null makes the actions sheet act on the current track.
     */
    fun showSongOptions() {
        queueSettingsSong = null
        MusicPlayerActionsSheet.show(supportFragmentManager)
    }

    override fun musicItemRecycled(): Boolean {
        // A chosen queue song takes precedence over the current track.
        val item = queueSettingsSong ?: favoriteMedia
        return item != null && RecycleBinUtil.isRecycleBinMedia(item)
    }

    /**
     * No actions while a delete runs or when there is no target item.
     */
    override fun musicActionsAvailable() = (queueSettingsSong ?: favoriteMedia) != null && !deleting

    override fun musicControlsAvailable(): Boolean {
        val item = queueSettingsSong
        // Playback controls in the sheet apply only when the target is the current track.
        return item == null || item.uri.toString() == controller?.currentMediaItem?.mediaId
    }

    override fun onMusicAction(action: String) {
        // Ignores actions while a delete is running.
        val item = queueSettingsSong ?: favoriteMedia ?: return
        if (deleting) return
        when (action) {
            "Rename" -> tagsEditor.launch(MusicTagsActivity.intent(this, item))
            "Edit ID3 tags" -> tagsEditor.launch(MusicTagsActivity.intent(this, item))
            "Change song cover" -> tagsEditor.launch(MusicTagsActivity.intent(this, item, true))
            "Favorite" -> if (queueSettingsSong == null) {
                toggleFavorite()
            } else {
                favorites.toggleFavorite(item)
            }
            "Add to playlist" -> MusicPlaylists.choose(this, item)
            "Copy", "Move" -> ViewerFavoritesActions.transfer(
                this,
                listOf(item),
                copy = action == "Copy"
            ) { transferPicker.launch(it) }
            "Share" -> shareMedia(item)
            "Details" -> startActivity(Intent(this, DetailsMediaActivity::class.java).putExtra("MediaKey", item))
            "Delete" -> {
                // Guarded by deleting so a confirmation accepted twice starts only one delete.
                val run = {
                    if (!deleting) {
                        deleting = true
                        // Read before pausing, since pausing clears playWhenReady.
                        resumeAfterDelete = controller?.playWhenReady == true
                        controller?.pause()
                        deletion.deleteMedia(item)
                    }
                }
                val recycled = RecycleBinUtil.isRecycleBinMedia(item)
                // The skip-confirmation setting covers only moves to the Recycle Bin; permanent
                // deletes are always confirmed.
                if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(this)
                    && !recycled) run() else
                    showSharedConfirmation(
                        this,
                        if (recycled) "Permanently delete song?"
                        else "Move to Recycle Bin?",
                        item.nameRaw ?: item.name,
                        getString(R.string.delete),
                        getString(android.R.string.cancel),
                        this,
                        "music-delete-confirmation",
                        run
                    )
            }
            "Up next" -> showUpNext()
            "Albums" -> showMusicAlbums()
        }
    }

    /**
     * Ignored while a toggle runs or for Recycle Bin items; the button is disabled until the
     * toggle job completes.
     */
    fun toggleFavorite() {
        val item = favoriteMedia ?: return
        if (favoriteBusy || RecycleBinUtil.isRecycleBinMedia(item)) return
        favoriteBusy = true
        refreshFavorite()
        // The completion handler can run on any thread, so the state is reset on the UI thread.
        favorites.toggleFavorite(item).invokeOnCompletion {
            runOnUiThread {
                favoriteBusy = false
                refreshFavorite()
            }
        }
    }

    /**
     * Derives the three favorite button states from favoriteMedia, favoriteBusy and the favorites
     * list.
     */
    private fun refreshFavorite() {
        val current = favoriteMedia
        favoriteActive = current != null &&
            favorites.favorites.value.orEmpty().any { it.id == current.id }
        // Disabled without an item or while a toggle runs.
        favoriteEnabled = favoriteMedia != null && !favoriteBusy
        favoriteVisible = current == null || !RecycleBinUtil.isRecycleBinMedia(current)
    }

    /**
     * Finds the library item for the playing uri: from the shared queue, then the launch intent,
     * then a background lookup.
     */
    private fun resolveFavoriteMedia() {
        val currentItem = controller?.currentMediaItem
        // A mediaId is used as a uri only when it parses with a scheme.
        val uri = currentItem?.localConfiguration?.uri
            ?: currentItem?.mediaId?.let(Uri::parse)
                ?.takeIf { it.scheme != null }
        // Same uri as last time: keep the current result or running lookup.
        if (favoriteUri == uri) return
        favoriteUri = uri
        favoriteLookup?.cancel()
        // Clears the old item first so its favorite state is not shown for the new track.
        favoriteMedia = null
        refreshFavorite()
        if (uri == null) return
        val intentMedia = IntentCompat.getParcelableExtra(
            intent,
            "MediaKey",
            MediaItemObj::class.java,
        )
        val queueMedia = MusicQueue.items.firstOrNull {
            it.uri == uri
        } ?: intentMedia?.takeIf {
            it.uri == uri
        }
        if (queueMedia != null) {
            favoriteMedia = queueMedia
            refreshFavorite()
            return
        }

        favoriteLookup = lifecycleScope.launch {
            val media = withContext(Dispatchers.IO) {
                resolveFavoriteItem(uri)
            }
            // The track may have changed during the lookup; a stale result is dropped.
            if (favoriteUri == uri) {
                favoriteMedia = media
                refreshFavorite()
                // The subtitle can show the item's folder once it is known.
                refreshSubtitle()
            }
        }
    }

    /**
     * Builds the detail line from live artist and album, else from the track's location.
     */
    private fun refreshSubtitle() {
        val player = controller ?: return
        val metadata = player.mediaMetadata
        val current = player.currentMediaItem
        val playable = current?.mediaId?.toUri()
        val tagged = listOfNotNull(
            metadata.artist?.takeIf { it.isNotBlank() },
            metadata.albumTitle?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        // Artist / album from the live metadata win; otherwise show the folder,
        // taking the favorite's folder path only when it is this track.
        songDetail = tagged.ifBlank {
            // Example: artist "A" and album "B" give "A · B"; with neither, the folder of the
            // playing uri is shown.
            MusicLocation.folder(playable, favoriteMedia?.takeIf { it.uri == playable }?.folderPath)
        }
    }

    /**
     * Copies controller state into Compose state and restarts queue, title and artwork work for
     * the current track; without a controller it does nothing.
     */
    fun refresh() {
        val player = controller ?: return
        resolveFavoriteMedia()
        val metadata = player.mediaMetadata
        // QuickTapNfc is told about every refresh.
        QuickTapNfc.changed(this)
        val current = player.currentMediaItem
        songTitle = current?.let { trackTitle(it, metadata) } ?: "Audio file"
        refreshSubtitle()
        playing = player.isPlaying
        shuffleEnabled = player.shuffleModeEnabled
        repeatMode = player.repeatMode
        val timeline = player.currentTimeline
        // Next index as if repeat were off, honouring the shuffle order.
        upcoming = upcomingMusicIndices(player.currentMediaItemIndex) { index ->
            if (timeline.isEmpty) {
                null
            } else {
                timeline.getNextWindowIndex(
                    index,
                    Player.REPEAT_MODE_OFF,
                    player.shuffleModeEnabled,
                ).takeIf { it != C.INDEX_UNSET }
            }
        }
        // Same list reference as upcoming, for the queue rows.
        queueRows = upcoming
        loadQueueTitles(player)
        updateQueueLabel()
        queueSongs.changed()
        // Cover identity: the embedded bytes plus the track id and its stored
        // custom cover, so a replaced cover file is picked up.
        val bytes = metadata.artworkData
        val mediaId = player.currentMediaItem?.mediaId ?: ""
        val stored = MusicCoverStore.file(this, mediaId)
        // The stored cover path is part of the key, so adding or replacing a custom cover changes
        // it even when the embedded bytes are unchanged.
        val trackKey = "$mediaId:${stored?.path}"
        // Re-decodes only when the byte array or the key changes.
        if (artworkBytes !== bytes || artworkTrack != trackKey) {
            artworkTrack = trackKey
            artworkBytes = bytes
            artworkJob?.cancel()
            // Clear the old cover until the new one is decoded.
            artworkImage = null
            // Resource is resolved from the mediaId before the background work starts.
            val resource = MusicArtwork.resource(mediaId)
            // Skip embedded covers larger than 8 MiB.
            val embedded = bytes?.takeIf { it.size <= 8_388_608 }
            artworkJob = lifecycleScope.launch {
                // The fallback shows first; a stored custom cover then wins over embedded bytes.
                val fallback = withContext(Dispatchers.IO) { fallbackBitmap(resource) }
                artworkImage = fallback?.asImageBitmap()
                val chosen = withContext(Dispatchers.IO) {
                    stored?.let { chosenBitmap(it, null) } ?: chosenBitmap(null, embedded)
                }
                // Skipped when another track or cover replaced this one during decoding, or when
                // nothing decoded.
                if (artworkBytes === bytes && artworkTrack == trackKey && chosen != null) {
                    artworkImage = chosen.asImageBitmap()
                }
            }
        }
    }

    /** Decodes with a power-of-two sample size so neither side exceeds 512 px; null on any failure. */
    fun decodePlayerArtwork(decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options()
        var sample = 1
        bounds.inJustDecodeBounds = true
        // Decodes only the size; a failed bounds decode leaves negative sizes, so the sample stays
        // 1.
        decode(bounds)
        // Example: 2000 x 1500 doubles the sample to 4 (500 x 375).
        while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) {
            sample *= 2
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        decode(options)
    }.getOrNull()

    override fun onStart() {
        super.onStart()
        // Preload a native ad for the cover card; onStop closes it.
        coverAd = MusicCoverNativeAd(this, artworkFrame).also { it.preload() }
        // Adopts the current generation so the first tick does not dismiss the ad just preloaded.
        coverAdGeneration = MusicCoverAdSession.gate.generation
        // Looks up the display name off the main thread, then refreshes so the title can use it.
        intent.data?.let { uri ->
            lifecycleScope.launch {
                externalFilename = withContext(Dispatchers.IO) { queryDisplayName(uri) }
                refresh()
            }
        }
        // Every onStart connects anew, since onStop releases the controller.
        val token = SessionToken(this, ComponentName(this, MusicPlaybackService::class.java))
        val connecting = MediaController.Builder(this, token).buildAsync()
        future = connecting
        // Runs on the main executor, so controller and Compose state are touched on the UI thread.
        connecting.addListener(
            {
                // Ignore a connection that was released or replaced meanwhile.
                if (future === connecting) {
                    // get throws if the connection failed, which ends in the toast below.
                    runCatching {
                        val player = connecting.get()
                        controller = player
                        player.addListener(PlayerErrorListener(this, this))
                        // Load the launch intent's queue once, or whenever the player is empty.
                        if (
                            (!submitted && (
                                intent.hasExtra("MediaKey") ||
                                    intent.hasExtra("queueIndex") ||
                                    intent.data != null
                                )) ||
                            player.mediaItemCount == 0
                        ) {
                            val item = IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java)
                            // With "queueIndex" the shared queue is played; otherwise the intent's
                            // item, or its data uri as a new item.
                            val queue = if (intent.hasExtra("queueIndex")) MusicQueue.items else emptyList()
                            val items = queue.ifEmpty {
                                item?.let(::listOf) ?: intent.data?.let {
                                    listOf(MediaItemObj(uri = it, nameRaw = it.lastPathSegment, mediaType = 2))
                                } ?: emptyList()
                            }.filter { it.uri != null }
                            if (items.isNotEmpty()) {
                                player.setMediaItems(
                                    items.map {
                                        MediaItem.Builder()
                                            .setMediaId(it.uri.toString())
                                            .setUri(it.uri!!)
                                            .setMediaMetadata(
                                                MediaMetadata.Builder()
                                                    .setDisplayTitle(it.nameRaw ?: it.name).build(),
                                            )
                                            .build()
                                    },
                                    if (queue.isNotEmpty()) intent.getIntExtra("queueIndex", 0)
                                        .coerceIn(0, items.lastIndex) else 0,
                                    0L,
                                )
                                player.prepare()
                                player.play()
                            }
                            // Marked submitted even when nothing playable was found.
                            submitted = true
                        }
                        refresh()
                        // The tick starts only once a controller is connected.
                        handler.post(tick)
                    }.onFailure { Toast.makeText(this, "Music player could not start", Toast.LENGTH_LONG).show() }
                }
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    /**
     * When launched with an item, returns its id and the last browse direction to the caller.
     */
    override fun finish() {
        IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java)?.let {
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra("viewer.lastMediaId", it.id)
                    .putExtra("viewer.musicDirection", mediaDirection),
            )
        }
        super.finish()
    }

    /**
     * Releases everything onStart and the connection set up, in reverse order of use.
     */
    override fun onStop() {
        coverAd?.close()
        coverAd = null
        // Stops the gate's sampling while the screen is hidden.
        MusicCoverAdSession.gate.suspendSampling()
        previousTapTrack = null
        previousTapAt = 0L
        queueDialog?.dismiss()
        albumSongsDialog?.dismiss()
        albumsDialog?.dismiss()
        handler.removeCallbacks(tick)
        titleLookup?.cancel()
        artworkJob?.cancel()
        // Clearing the cover key forces a fresh decode after the controller reconnects.
        artworkBytes = null
        artworkTrack = null
        artworkImage = null
        // Clearing controller first and then future makes a connection still pending ignore
        // itself.
        controller = null
        future?.let(MediaController::releaseFuture)
        future = null
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the launch queue from being loaded again after recreation.
        outState.putBoolean("submitted", submitted)
        super.onSaveInstanceState(outState)
    }
}
