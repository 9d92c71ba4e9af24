package app.iso.gk.ui.viewer

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicCoverStore
import app.obvoto.shared.music.upcomingMusicIndices
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class MusicPlayerActivity : AppCompatActivity(), MusicPlayerActionsSheet.Host {

    internal var controller: MediaController? = null
    private var future: ListenableFuture<MediaController>? = null
    private var submitted = false
    private val handler = Handler(Looper.getMainLooper())
    private var mediaDirection = 0

    internal var queueRows: List<Int>? = null
    internal val queueSongs = QueueSongs(this)
    private lateinit var artworkFrame: FrameLayout
    private var artworkBytes: ByteArray? = null
    private var artworkTrack: String? = null
    private var artworkJob: Job? = null
    private var titleLookup: Job? = null

    internal var queueDialog: BottomSheetDialog? = null
    private var albumSongsDialog: BottomSheetDialog? = null
    private var albumsDialog: BottomSheetDialog? = null

    private var coverAd: MusicCoverNativeAd? = null

    private var coverAdGeneration: Long = 0

    private var externalFilename: String? = null

    private var previousTapTrack: String? = null
    private var previousTapAt = 0L

    internal var favoriteMedia: MediaItemObj? = null

    private var upcoming: List<Int>? = null

    private val tick = object : Runnable {
        override fun run() {
            // The tick ends itself once the controller is gone; otherwise it repaints the subtitle
            // every 500 ms.
            controller ?: return
            refreshSubtitle()
            handler.postDelayed(this, 500)
        }
    }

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
        val detail = tagged.ifBlank {
            MusicLocation.folder(playable, favoriteMedia?.takeIf { it.uri == playable }?.folderPath)
        }
        setSongDetail(detail)
    }

    fun refresh() {
        val player = controller ?: return
        resolveFavoriteMedia()
        val metadata = player.mediaMetadata
        QuickTapNfc.changed(this)
        val current = player.currentMediaItem
        val resolvedTitle = current?.let { trackTitle(it, metadata) } ?: "Audio file"
        setSongTitle(resolvedTitle)
        refreshSubtitle()
        setPlaying(player.isPlaying)
        setShuffleEnabled(player.shuffleModeEnabled)
        setRepeatMode(player.repeatMode)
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
        queueRows = upcoming
        loadQueueTitles(player)
        updateQueueLabel()
        queueSongs.changed()
        // Cover identity: the embedded bytes plus the track id and its stored
        // custom cover, so a replaced cover file is picked up.
        val bytes = metadata.artworkData
        // With no current item the id is empty.
        val mediaId = player.currentMediaItem?.mediaId ?: ""
        val stored = MusicCoverStore.file(this, mediaId)
        val trackKey = "$mediaId:${stored?.path}"
        // Reference comparison: a new array with the same bytes still counts as a change, while
        // the same array instance with the same track key skips the reload.
        if (artworkBytes !== bytes || artworkTrack != trackKey) {
            artworkTrack = trackKey
            artworkBytes = bytes
            artworkJob?.cancel()
            // Clear the old cover until the new one is decoded.
            setArtworkImage(null)
            val resource = MusicArtwork.resource(mediaId)
            // Skip embedded covers larger than 8 MiB.
            val embedded = bytes?.takeIf { it.size <= 8_388_608 }
            artworkJob = lifecycleScope.launch {
                val fallback = withContext(Dispatchers.IO) {
                    decodePlayerArtwork { BitmapFactory.decodeResource(resources, resource, it) }
                }
                // Show the bundled fallback first so the card is never blank while the preferred
                // cover decodes.
                setArtworkImage(fallback?.asImageBitmap())
                val chosen = withContext(Dispatchers.IO) {
                    // A stored custom cover wins over embedded bytes; if it is missing or fails to
                    // decode, the embedded cover is tried next.
                    stored?.let { cover -> decodePlayerArtwork { BitmapFactory.decodeFile(cover.path, it) } }
                        ?: embedded?.let { data ->
                            decodePlayerArtwork { BitmapFactory.decodeByteArray(data, 0, data.size, it) }
                        }
                }
                // The job may finish after another track or cover took over; only apply the result
                // if the identity captured at launch is still current. A failed decode leaves the
                // bundled fallback showing.
                if (artworkBytes === bytes && artworkTrack == trackKey && chosen != null) {
                    setArtworkImage(chosen.asImageBitmap())
                }
            }
        }
    }

    /** Decodes with a power-of-two sample size so neither side exceeds 512 px; null on any failure. */
    fun decodePlayerArtwork(decode: (BitmapFactory.Options) -> Bitmap?): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options()
        var sample = 1
        bounds.inJustDecodeBounds = true
        // First pass reads only the dimensions, so decode runs twice and the lambda must be
        // repeatable. If the bounds can't be read, outWidth stays negative and the sample stays 1.
        decode(bounds)
        // Doubling stops once both sides fit: 2000×1500 gives sample 4, decoding at 500×375.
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
        coverAdGeneration = MusicCoverAdSession.gate.generation
        intent.data?.let { uri ->
            lifecycleScope.launch {
                // Display name is read off the main thread; null when the query returns no cursor
                // or no row. Refresh afterwards so the title can use it.
                externalFilename = withContext(Dispatchers.IO) {
                    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else null
                    }
                }
                refresh()
            }
        }
        val token = SessionToken(this, ComponentName(this, MusicPlaybackService::class.java))
        val connecting = MediaController.Builder(this, token).buildAsync()
        future = connecting
        connecting.addListener(
            {
                // Ignore a connection that was released or replaced meanwhile.
                if (future === connecting) {
                    runCatching {
                        val player = connecting.get()
                        controller = player
                        player.addListener(object : Player.Listener {
                            override fun onShuffleModeEnabledChanged(enabled: Boolean) = refresh()
                            override fun onIsPlayingChanged(isPlaying: Boolean) = refresh()
                            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = refresh()
                            override fun onPlaybackStateChanged(playbackState: Int) {
                                // Only READY triggers a refresh; buffering and ended states are
                                // skipped.
                                if (playbackState == Player.STATE_READY) refresh()
                            }
                        })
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
                            // The shared MusicQueue is used only when the intent carries
                            // queueIndex; otherwise fall back to the single MediaKey item, then to
                            // the intent's data uri.
                            val queue = if (intent.hasExtra("queueIndex")) MusicQueue.items else emptyList()
                            val items = queue.ifEmpty {
                                item?.let(::listOf) ?: intent.data?.let {
                                    listOf(MediaItemObj(uri = it, nameRaw = it.lastPathSegment, type = 2))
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
                            // Marked even when nothing was loaded, so later connections only
                            // reload if the player is empty.
                            submitted = true
                        }
                        refresh()
                        handler.post(tick)
                    }.onFailure { Toast.makeText(this, "Music player could not start", Toast.LENGTH_LONG).show() }
                }
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    override fun finish() {
        // A result is returned only when the viewer was opened with a MediaKey item.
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

    override fun onStop() {
        coverAd?.close()
        coverAd = null
        MusicCoverAdSession.gate.suspendSampling()
        previousTapTrack = null
        previousTapAt = 0L
        queueDialog?.dismiss()
        albumSongsDialog?.dismiss()
        albumsDialog?.dismiss()
        handler.removeCallbacks(tick)
        titleLookup?.cancel()
        artworkJob?.cancel()
        // Resetting the cover identity forces the next refresh to reload the artwork.
        artworkBytes = null
        artworkTrack = null
        setArtworkImage(null)
        // Dropped before the release so the tick and refresh return early from here on.
        controller = null
        // Clear the future too, so a connection that completes after this is rejected by the
        // identity check in the listener.
        future?.let(MediaController::releaseFuture)
        future = null
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the already-loaded flag across recreation.
        outState.putBoolean("submitted", submitted)
        super.onSaveInstanceState(outState)
    }

}
