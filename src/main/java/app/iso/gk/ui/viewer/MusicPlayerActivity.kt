package app.iso.gk.ui.viewer

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MusicPlayerActivity : ComponentActivity(), MusicPlayerActionsSheet.Host {

    private lateinit var gestureRegion: MusicArtworkGestures.Region

    private fun getBrowsingMedia(): Boolean =
        intent.getBooleanExtra("viewer.mixedMusic", false)

    private val deletion: DeleteMediaViewModel by viewModels()

    private val deletePermission = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) {
        // On approval the delete goes ahead and `deleting` stays set; any other result clears the
        // flag so another delete can start.
        if (it.resultCode == Activity.RESULT_OK) {
            deletion.deletePendingMedia()
            return@registerForActivityResult
        }
        deleting = false
    }

    private val transferPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A copy leaves the song where it was; only a move needs handling.
            if (result.data?.getBooleanExtra("app.iso.gk.COPY_MODE", false) == true) {
                return@registerForActivityResult
            }
            // A move takes the song out of its old place, so the view is rebuilt in a coroutine
            // because refresh() is called from one.
            lifecycleScope.launch {
                refresh()
            }
        }
    }

    private val tagsEditor = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val edited = result.data?.let {
            IntentCompat.getParcelableExtra(it, "MediaKey", MediaItemObj::class.java)
        } ?: return@registerForActivityResult
        // dateModified is kept in whole seconds, e.g. 12_345_678 ms becomes 12_345.
        val updated = edited.copy(dateModified = System.currentTimeMillis() / 1000)
        // Every queue entry with the same uri is replaced, so a song queued twice gets both copies
        // updated.
        MusicQueue.items = MusicQueue.items.map { if (it.uri == edited.uri) updated else it }
        // Push the edited tags into the player's copy of the song as well.
        val player: Player? = controller ?: ViewerMusicBridge.music
        if (player != null) {
            // The loop does not stop at the first match, so every copy of the song in the player
            // gets the new tags.
            for (i in 0 until player.mediaItemCount) {
                if (player.getMediaItemAt(i).mediaId == edited.uri.toString()) {
                    val mediaItem = player.getMediaItemAt(i)
                    val metadata = mediaItem.mediaMetadata.buildUpon()
                        .setTitle(result.data?.getStringExtra("title"))
                        .setArtist(result.data?.getStringExtra("artist"))
                        .setAlbumTitle(result.data?.getStringExtra("album"))
                        .build()
                    player.replaceMediaItem(i, mediaItem.buildUpon().setMediaMetadata(metadata).build())
                }
            }
        }
        // Drop the cached title, lookups and artwork and favorite state for this song so refresh()
        // looks them up again with the edited tags.
        titleLookup?.cancel()
        titleLookupIds = emptySet()
        knownTitles.remove(edited.uri.toString())
        artworkTrack = null
        favoriteUri = null
        refresh()
    }

    private val handler = Handler(Looper.getMainLooper())

    private var songTitle by mutableStateOf("Music")
    private var songDetail by mutableStateOf("")
    private var elapsed by mutableStateOf("0:00")
    private var total by mutableStateOf("0:00")
    private var artworkImage by mutableStateOf<ImageBitmap?>(null)
    private var playbackPosition by mutableStateOf(0.0)
    private var playbackDuration by mutableStateOf(0.0)
    private var playbackKey by mutableStateOf("")
    private var playing by mutableStateOf(false)
    private var shuffleEnabled by mutableStateOf(false)
    private var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)
    private var upcoming: List<Int> = emptyList()
    internal var queueRows: List<Int> = emptyList()
    private var queueTitle by mutableStateOf("Up next")
    private var queueDescription by mutableStateOf("Up next \u00b7 0 tracks")
    private var artworkBytes: ByteArray? = null
    private var artworkTrack: String? = null
    private var artworkJob: Job? = null
    internal var controller: MediaController? = null
    private var future: ListenableFuture<MediaController>? = null

    /** Phase of the rotating queue label. */
    private var countPhase = 0

    private var nextQueueLabelChange = 0L

    private lateinit var artworkFrame: FrameLayout

    private var coverAd: MusicCoverNativeAd? = null

    /** Last cover ad gate generation this activity adopted. */
    private var coverAdGeneration = -1L

    /** Titles known per media id. */
    internal val knownTitles = LruCache<String, String>(128)

    /** Media ids whose titles were already looked up. */
    private var titleLookupIds = emptySet<String>()

    private var titleLookup: Job? = null

    internal val queueSongs = QueueSongs(this)

    private val landscapeSongs = LinkedHashMap<String, MusicQueueUi.SongState>()

    internal var queueDialog: BottomSheetDialog? = null

    private var albumsDialog: BottomSheetDialog? = null

    private var albumSongsDialog: BottomSheetDialog? = null

    internal var favoriteMedia: MediaItemObj? = null

    internal var favoriteUri: Uri? = null

    private var favoriteLookup: Job? = null

    private var favoriteBusy = false

    private var favoriteEnabled by mutableStateOf(false)

    private var favoriteActive by mutableStateOf(false)

    private var favoriteVisible by mutableStateOf(true)

    private var deleting = false

    private var resumeAfterDelete = false

    private var submitted = false

    private var scrubbing = false

    private var externalFilename: String? = null

    private var mediaDirection = 0

    private var previousTapAt = 0L

    private var previousTapTrack: String? = null

    internal var queueSettingsSong: MediaItemObj? = null

    private val favorites: FavoritesViewModel by viewModels()

    private val audioPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) showMusicAlbums() else Toast.makeText(
            this, "Allow music access to browse albums", Toast.LENGTH_SHORT,
        ).show()
    }

    private val tick = object : Runnable {
        override fun run() {
            controller?.let {
                playbackKey = it.currentMediaItem?.mediaId ?: ""
                // Media3 reports an unknown time as a negative value, so it is clamped to zero
                // before use.
                playbackPosition = it.currentPosition.coerceAtLeast(0L).toDouble()
                playbackDuration = it.duration.coerceAtLeast(0L).toDouble()
                // While scrubbing, the elapsed label shows the drag position and is not
                // overwritten here.
                if (!scrubbing) elapsed = label(it.currentPosition)
                total = label(it.duration)

                // A new gate generation drops and reloads the cover ad.
                val gate = MusicCoverAdSession.gate
                // Only runs on a change, so the ad is dismissed and preloaded once per gate
                // generation, not on every tick.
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
                    artworkFrame.height >= dp(140)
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
                coverAd?.expire(gestureRegion.touching)
            }
            // Rotate the queue label every three seconds.
            if (SystemClock.uptimeMillis() >= nextQueueLabelChange) {
                // Cycles through phases 0, 1 and 2. nextQueueLabelChange starts at 0, so the first
                // tick changes the label at once.
                countPhase = (countPhase + 1) % 3
                nextQueueLabelChange = SystemClock.uptimeMillis() + 3_000
                updateQueueLabel()
            }
            landscapeSongs.values.forEach { it.updatePlayback() }
            // Reposts itself every 500 ms, so it keeps running until removed from handler. The
            // label change can fire up to 500 ms late.
            handler.postDelayed(this, 500)
        }
    }

    private fun navigateMedia(direction: Int) {
        if (getBrowsingMedia()) {
            // Guards against a second tap while finishing, which would overwrite mediaDirection or
            // pause again.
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
        // The key pairs index and uri, so the same song at two queue positions counts as a
        // different track.
        val track = "${controller.currentMediaItemIndex}:${controller.currentMediaItem?.localConfiguration?.uri}"
        val now = SystemClock.uptimeMillis()
        // A previousTapAt of 0 means no pending tap. Example: taps at 1000 and 1250 ms on the same
        // track with a 300 ms timeout go to the previous item.
        if (previousTapAt != 0L && previousTapTrack == track &&
            now - previousTapAt <= ViewConfiguration.getDoubleTapTimeout()
        ) {
            // Reset after the second tap, so a third tap restarts the track again.
            previousTapAt = 0L
            previousTapTrack = null
            if (getBrowsingMedia()) {
                navigateMedia(-1)
                return
            }
            controller.seekToPreviousMediaItem()
            return
        }
        previousTapAt = now
        previousTapTrack = track
        controller.seekTo(0L)
    }

}
