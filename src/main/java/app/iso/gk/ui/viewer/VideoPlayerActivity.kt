/*
 * Shows one photo or video at a time from a list chosen at start-up, and lets the user browse,
 * play, loop, favourite, select, move, delete, restore and edit items from that list. onCreate
 * builds the list, restores the position, wires every control and then calls showMedia, the single
 * place where the current index, the title, the thumbnail selection and the photo or video surface
 * change. All navigation (arrows, touch zones, keys, thumbnail clicks, playback mode, ad
 * dismissal) goes through navigateByDirection and navigateToPosition into showMedia. State shared
 * with the split browser pane and kept across recreation lives in paneState. A 250 ms tick, active
 * only between onResume and onPause, drives the progress bar and the A-B loop.
 */
package app.iso.gk.ui.viewer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.iso.gk.R
import app.iso.gk.databinding.ActivityVideoPlayerBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.StreamDownloads
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.bottomsheet.SetWallpaperImageBottomSheet
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.offcanvas.MediaOffCanvas
import app.iso.gk.ui.offcanvas.ViewerActionsSheet
import app.iso.gk.ui.offcanvas.ViewerControlsSheet
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DeleteNotificationHelper
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.MediaViewerPositionUtil
import app.iso.gk.utils.PlaybackControlsAutoHide
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ThumbnailWheelScroll
import app.iso.gk.utils.VideoResumePosition
import app.iso.gk.utils.ViewerAbTimeControls
import app.iso.gk.utils.ViewerActionRowAlignment
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.ViewerLoopNavigation
import app.iso.gk.utils.ViewerMediaPin
import app.iso.gk.utils.ViewerMoveSelection
import app.iso.gk.utils.ViewerPlaybackMode
import app.iso.gk.utils.ViewerPlaybackModeControl
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.utils.ViewerSelectionBack
import app.iso.gk.utils.ViewerTimeActions
import app.iso.gk.utils.ViewerTripleTap
import app.iso.gk.utils.ViewerVideoScrub
import app.iso.gk.utils.getCropIntent
import app.iso.gk.utils.getSize
import app.iso.gk.utils.shareMedia
import app.iso.gk.utils.showMessage
import app.iso.gk.ocr.ExtractedTextBottomSheet
import app.iso.gk.utils.showPermanentMediaDeleteDialog
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.ImageWallpaperViewModel
import com.bumptech.glide.Glide
import com.yalantis.ucrop.UCrop
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch

/**
 * The photo and video viewer that the grids open: one media at a time from [App.mediaItems]
 * (or the intent's data), photos in a zoomable image, videos in a media3 player, with the
 * header, action bar, thumbnail sidebar, A-B loop and playback modes.
 */
@AndroidEntryPoint(app.iso.gk.ui.ThemedActivity::class)
class VideoPlayerActivity : Hilt_VideoPlayerActivity(), Player.Listener,
    MediaOffCanvas.MediaMenuListener, SetWallpaperImageBottomSheet.SetWallpaperListener,
    ViewerActionsSheet.Host, ViewerControlsSheet.Host, ViewerPaneHost {

    /**
     * Built once on first access: each install call sets up a custom view of the layout before any
     * listener is attached, so every later use sees the configured views.
     */
    internal val binding: ActivityVideoPlayerBinding by lazy {
        ActivityVideoPlayerBinding.inflate(layoutInflater).also {
            it.installMediaLayers()
            it.thumbnailSidebar.install(it.thumbnailStripHeader, it.recyclerViewThumbnailStrip, true)
            it.bottomToolbar.install(0, false)
            it.topToolbar.install(it.layoutMediaTitle)
            it.centerPlaybackControls.installTransport(false)
            it.playbackOptions.installOptions()
            it.videoControlsToolbar.installTimeline()
        }
    }

    /**
     * REPEAT_MODE_ONE makes a single video restart when it ends; the starting volume comes from
     * the stored mute and volume settings.
     */
    internal val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(this).apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = ViewerPlaybackSettings.effectiveVolume(this@VideoPlayerActivity)
        }
    }

    /**
     * Activity-scoped ViewModel, so the item list and pane lists survive a configuration change
     * and onCreate reuses them instead of rebuilding from App.mediaItems.
     */
    internal val paneState: ViewerPaneState by viewModels()
    private val favoritesViewModel by viewModels<FavoritesViewModel>()
    private val deleteMediaViewModel by viewModels<DeleteMediaViewModel>()
    private val wallpaperViewModel by viewModels<ImageWallpaperViewModel>()
    /**
     * Ids of the favourites, refreshed by the favorites observer and read by updateFavorite to
     * pick the heart state.
     */
    private var favoritesKeys: Set<Long> = emptySet()

    var viewerMediaItems: List<MediaItemObj> = emptyList()
    var currentMedia: MediaItemObj? = null
    var moveAnchorId: Long? = null
    /**
     * Index into viewerMediaItems of the shown item, mirrored into paneState and
     * LibraryFragment.currentPosition by showMedia.
     */
    private var position = 0
    /**
     * A-B loop points in milliseconds; either may be null, and the loop only acts when both are
     * set. showMedia clears them for each new item.
     */
    private var loop: Pair<Long?, Long?> = null to null
    private var chromeVisible = true
    private var thumbnailColumns = 1
    /**
     * Sidebar width captured before any resize, so resizeThumbnailStrip always scales from the
     * layout width.
     */
    private var thumbnailWidth = 0
    private lateinit var playbackMode: ViewerPlaybackModeControl
    private lateinit var browserPanel: ViewerBrowserPanel
    private lateinit var locationControl: ViewerLocationControl
    private lateinit var pin: ViewerMediaPin
    private lateinit var autoHide: PlaybackControlsAutoHide
    private val resumePositions by lazy { VideoResumePosition(this) }
    private val viewerAds by lazy { ViewerNativeAds(this) }
    private val adCadence = ViewerAdCadence()

    /**
     * Both browser lists are stored in paneState rather than in fields so they outlive a
     * configuration change.
     */
    override var browserMediaItems: List<MediaItemObj>
        get() = paneState.browserItems
        set(value) { paneState.browserItems = value }
    override var leftBrowserMediaItems: List<MediaItemObj>
        get() = paneState.leftBrowserItems
        set(value) { paneState.leftBrowserItems = value }

    val thumbnailStrip: SharedViewerThumbnailStrip get() = binding.recyclerViewThumbnailStrip

    /**
     * Set by the caller that opens the viewer from favourites; it only changes which actions the
     * actions sheet offers.
     */
    private val fromFavorites: Boolean get() = intent.getBooleanExtra("viewer.fromFavorites", false)

    /**
     * The picker result is handled in a coroutine on the activity's scope, which
     * MovePickerResultHandler uses together with moveAnchorId.
     */
    private val movePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { lifecycleScope.launch { MovePickerResultHandler(this@VideoPlayerActivity, it).handle() } }

    /**
     * Result of the system confirmation for deletes that need user consent; on OK the pending
     * items are deleted, otherwise the cancel notice is shown.
     */
    private val deleteForResult = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            DeleteNotificationHelper.showProgress(this, 0, 1, true)
            deleteMediaViewModel.deletePendingMedia()
        } else {
            DeleteNotificationHelper.showCanceled(this)
        }
    }

    /**
     * Runs the delete for whatever is shown when the answer arrives, whether or not the permission
     * was granted; the notification permission only affects the progress notices.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { currentMedia?.let(::startDelete) }

    /**
     * The screen chosen in the wallpaper sheet, held in memory while the crop screen is open and
     * used when its cropped output returns.
     */
    private var typeScreen: SetWallpaperImageBottomSheet.TypeScreen? = null
    private val requestCropImage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) result.data?.let(UCrop::getOutput)?.let { output ->
            typeScreen?.let { wallpaperViewModel.setWallpaper(output, it) }
        }
    }

    /**
     * Reposts itself every 250 ms; progress is kept in per mille, so 30_000 ms of a 120_000 ms
     * video gives 250.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            val duration = exoPlayer.duration.takeIf { it > 0 } ?: 0L
            val at = exoPlayer.currentPosition
            // With a loop of 5_000 to 12_000, any tick at or past 12_000 seeks back to 5_000; the
            // 250 ms period means playback may overshoot B by up to a quarter second.
            loop.second?.let { b -> if (loop.first != null && at >= b) exoPlayer.seekTo(loop.first!!) }
            // Skipped while the duration is unknown, which also avoids a division by zero.
            if (duration > 0) binding.seekBarVideoProgress.progress = (at * 1000 / duration).toInt()
            binding.txtVideoPosition.text = time(at)
            binding.txtVideoDuration.text = time(duration)
            binding.seekBarVideoProgress.showLoop(loop.first, loop.second, duration)
            binding.root.postDelayed(this, 250L)
        }
    }

    /**
     * The order matters: the list and position must exist before the panel and listeners, and
     * setListeners must run before showMedia because showMedia reads the lateinit playbackMode,
     * locationControl and pin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getLong would give 0 for a missing key, so the anchor is only restored when it was
        // saved.
        moveAnchorId = savedInstanceState?.takeIf { it.containsKey("viewer.moveAnchor") }?.getLong("viewer.moveAnchor")
        // A list kept in paneState wins; only a fresh start reads the intent or the global list,
        // and the result is stored back for the next recreation.
        viewerMediaItems = paneState.viewerItems ?: initialItems().also { paneState.viewerItems = it }
        // A restored bundle supplies the saved index. Otherwise the grid's position is clamped
        // into the list: 9 with 5 items gives 4, and an empty list or -1 gives 0.
        position = savedInstanceState?.getInt("viewer.position")
            ?: LibraryFragment.currentPosition.coerceIn(0, (viewerMediaItems.size - 1).coerceAtLeast(0))
        // Registered before the first showMedia so the play/pause button tracks isPlaying from the
        // first video onward.
        exoPlayer.addListener(this)
        binding.playerView.player = exoPlayer
        binding.playerView.useController = false
        // The split host takes the content view and keeps this viewer as its left pane.
        browserPanel = ViewerBrowserPanel(
            this,
            binding.root,
            savedInstanceState,
            onShown = { updateChrome() },
            currentLeftMedia = { currentMedia },
            onLeftMedia = { items, index ->
                viewerMediaItems = items
                paneState.viewerItems = items
                thumbnailStrip.submitList(items)
                currentMedia = null
                showMedia(index)
            },
            onLeftBrowse = { exoPlayer.pause() },
            onVisibilityChanged = { updateChrome() },
            leftMediaQueue = { viewerMediaItems },
        )
        // Runs after browserPanel exists because the later updateChrome reads
        // browserPanel.isVisible.
        setupThumbnailStrip()
        ViewerActionRowAlignment(this, binding)
        setListeners()
        setObservers()
        showMedia(position)
    }

    /** The list the grid published, or the one item an intent names (VIEW from another app). */
    private fun initialItems(): List<MediaItemObj> {
        // Four sources are tried in order: a streamed album queued for the intent's data, the
        // global list when it contains the extra (or no extra was passed), a single item built
        // from the intent's data, and finally just the extra or nothing.
        val extra = IntentCompat.getParcelableExtra(intent, "MediaKey", MediaItemObj::class.java)
        // A folder streamed from a paired device (RemoteFolderBrowser) hands on its photos and videos as the album.
        intent.data?.let { StreamDownloads.queue(intent.getStringExtra("stream.album"), it) }?.let { items ->
            return items.also { LibraryFragment.currentPosition = items.indexOfFirst { it.uri == intent.data } }
        }
        // The extra is only trusted to belong to the global list when an item with its id is
        // present there; otherwise the global list is ignored.
        if (App.mediaItems.isNotEmpty() && (extra == null || App.mediaItems.any { it.id == extra.id })) {
            return App.mediaItems
        }
        // Without data the result is the extra alone, or an empty list when there is none, in
        // which case showMedia shows nothing.
        val uri = intent.data ?: return listOfNotNull(extra)
        // The intent's declared type wins over the resolver's guess.
        val mime = intent.type ?: contentResolver.getType(uri)
        // A synthesized item takes its id from the Uri's hash code and counts as a video only for
        // video/ MIME types.
        return listOf(
            extra ?: MediaItemObj(
                id = uri.hashCode().toLong(),
                uri = uri,
                nameRaw = uri.lastPathSegment,
                mediaType = if (mime?.startsWith("video/") == true) 3 else 1,
                mimeType = mime,
            ),
        ).also { LibraryFragment.currentPosition = 0 }
    }

    /**
     * The split panel saves its own keys into the same bundle; the position and move anchor are
     * read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        browserPanel.save(outState)
        outState.putInt("viewer.position", position)
        moveAnchorId?.let { outState.putLong("viewer.moveAnchor", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Fills the sidebar with the viewer list and shows it according to the stored preference.
     */
    private fun setupThumbnailStrip() {
        // Read from layout params rather than the measured width, so it is available before
        // layout.
        thumbnailWidth = binding.thumbnailSidebar.layoutParams.width
        thumbnailStrip.submitList(viewerMediaItems)
        // The click gives a media index; navigateToPosition maps its argument back through
        // MediaViewerPositionUtil.getMediaIndex, so the index is first turned into an adapter
        // position.
        thumbnailStrip.onThumbnailClick = { navigateToPosition(MediaViewerPositionUtil.getAdapterPositionForMediaIndex(it, this), false) }
        binding.thumbnailStripHeader.onToggle = {
            binding.thumbnailSidebar.visibility = if (binding.thumbnailSidebar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        binding.thumbnailStripHeader.onColumns = ::setThumbnailColumns
        // The toggle in the header hides or shows the sidebar only for this screen; this line sets
        // the start state.
        binding.thumbnailSidebar.visibility = if (App.showMediaViewerThumbnailStrip) View.VISIBLE else View.GONE
    }

    /**
     * Delete runs in two steps: a sender from permissionForDeleteMedia starts the system consent
     * dialog, and mediaDeleted reports the outcome that removes the item from the viewer.
     */
    private fun setObservers() {
        // Each emission replaces the whole id set, so removed favourites lose their mark too.
        favoritesViewModel.favorites.observe(this) { list ->
            favoritesKeys = list.map { it.id }.toSet()
            thumbnailStrip.setFavorites(favoritesKeys)
            updateFavorite()
        }
        // A false value is treated as a cancelled delete.
        deleteMediaViewModel.mediaDeleted.observe(this) { deleted ->
            if (deleted) {
                DeleteNotificationHelper.showComplete(this, 1)
                removeCurrent()
            } else {
                DeleteNotificationHelper.showCanceled(this)
            }
        }
        // A null sender means no consent is needed and nothing is launched.
        deleteMediaViewModel.permissionForDeleteMedia.observe(this) { sender ->
            if (sender != null) deleteForResult.launch(IntentSenderRequest.Builder(sender).build())
        }
    }

    /**
     * Every button, gesture and helper is wired here; helpers that keep state are stored in
     * lateinit fields for showMedia and updateChrome.
     */
    private fun setListeners() {
        binding.btnFinish.setOnClickListener { finish() }
        binding.btnShare.setOnClickListener { currentMedia?.let { shareMedia(it) } }
        binding.btnFavorite.setOnClickListener { currentMedia?.let(favoritesViewModel::toggleFavorite) }
        binding.btnDelete.setOnClickListener { deleteCurrent() }
        binding.btnMove.setOnClickListener { moveViewerFiles(false) }
        binding.btnCopy.setOnClickListener { moveViewerFiles(true) }
        binding.btnDetails.setOnClickListener { onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.DETAILS) }
        binding.btnMultiSelect.setOnClickListener { onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.MULTI_SELECT) }
        binding.btnMultiSelectCurrent.setOnClickListener { toggleCurrentSelection() }
        // Leaving selection clears both the cross-album set and the viewer's own ids, then
        // refreshes the counter and buttons.
        binding.btnCancelSelection.setOnClickListener {
            CrossAlbumSelection.clear()
            App.viewerMultiSelectActive = false
            App.viewerSelectedMediaIds.clear()
            updateViewerSelectionControl()
        }
        binding.btnRestoreMedia.setOnClickListener { restoreCurrent() }
        // Photo and video editing go to different screens; both receive the item under the same
        // extra key that initialItems reads.
        binding.btnEdit.setOnClickListener {
            val media = currentMedia ?: return@setOnClickListener
            startActivity(
                Intent(this, if (media.isVideo) VideoEditActivity::class.java else PhotoEditActivity::class.java)
                    .putExtra("MediaKey", media),
            )
        }
        // The flags decide which actions the sheet lists; the chosen id comes back through
        // onViewerAction.
        binding.btnMoreActions.setOnClickListener {
            ViewerActionsSheet.show(
                supportFragmentManager,
                currentMedia?.isVideo == true,
                fromFavorites,
                currentMedia?.let(RecycleBinUtil::isRecycleBinMedia) == true,
                ::onViewerAction,
            )
        }
        binding.btnToggleChrome.setOnClickListener { toggleChrome() }
        binding.btnSplitScreen.setOnClickListener { browserPanel.toggle() }
        binding.btnCloseSplit.setOnClickListener { browserPanel.toggle() }
        binding.btnExtractText.setOnClickListener { extractText() }
        locationControl = ViewerLocationControl(this, this, supportFragmentManager, binding.btnMediaLocation, { currentMedia }) {
            locationPermission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }
        // Resets the photo to the unzoomed scale with animation.
        binding.btnZoomOut.setOnClickListener { binding.photoView.engine.zoomTo(1f, true) }
        binding.btnVideoPlayPause.setOnClickListener { togglePlayback() }
        // Toggles the stored setting first and then derives the player volume from it, so the
        // button and the player agree.
        binding.btnMute.setOnClickListener {
            ViewerPlaybackSettings.toggleMute(this)
            exoPlayer.volume = ViewerPlaybackSettings.effectiveVolume(this)
            binding.btnMute.bindMute(ViewerPlaybackSettings.muted(this))
        }
        // Seeks ten seconds back or forward; the fast buttons instead move to the previous or next
        // item.
        binding.btnVideoBackward.setOnClickListener { seekBy(-10_000L) }
        binding.btnVideoForward.setOnClickListener { seekBy(10_000L) }
        binding.btnVideoFastReverse.setOnClickListener { navigateByDirection(-1) }
        binding.btnVideoFastForward.setOnClickListener { navigateByDirection(1) }
        // The bar reports per mille: with a 200_000 ms video, 250 means 50_000 ms. Playback pauses
        // while dragging and resumes on finish or cancel, even if it was paused before.
        binding.seekBarVideoProgress.setScrubCallbacks(
            onStart = { exoPlayer.pause() },
            onChange = { binding.txtVideoPosition.text = time(exoPlayer.duration.coerceAtLeast(0L) * it / 1000) },
            onFinish = { exoPlayer.seekTo(exoPlayer.duration.coerceAtLeast(0L) * it / 1000); exoPlayer.play() },
            onCancel = { exoPlayer.play() },
        )
        // -1 stands in for the id when nothing is shown. The side zones take a navigation action
        // and a seek action; the flag tells left from right.
        ViewerTimeActions.bind(binding.touchZoneLeft, this, { currentMedia?.id ?: -1L }, true,
            { navigateByDirection(-1) }, { seekBy(-10_000L) })
        ViewerTimeActions.bind(binding.touchZoneRight, this, { currentMedia?.id ?: -1L }, false,
            { navigateByDirection(1) }, { seekBy(10_000L) })
        // Two fingers over the zones zoom the photo and pan it with them; a one-finger horizontal drag scrubs a video.
        binding.touchZones.onTransform = { factor, dx, dy, _, _ ->
            if (currentMedia?.isVideo == false) binding.photoView.engine.run { zoomBy(factor, false); panBy(dx / realZoom, dy / realZoom, false) }
        }
        // The scrubber drives the single player across the parent's full width; isScrubStart only
        // lets a drag begin on a video and inside the touch zones.
        binding.parent.scrub = ViewerVideoScrub(binding.parent, { binding.parent.width }, { listOf(exoPlayer) }, {})
        binding.parent.isScrubStart = { currentMedia?.isVideo == true && binding.parent.contains(binding.touchZones, it) }
        val centerTap = { if (currentMedia?.isVideo == true) togglePlayback() else toggleChrome() }
        binding.touchZoneCenter.setOnClickListener { centerTap() }
        // A double tap in the centre plays or pauses as a single one does; a triple tap favourites.
        val centerTaps = ViewerTripleTap(binding.touchZoneCenter, centerTap) { binding.btnFavorite.performClick() }
        // The listener returns true so the zone consumes the touches and the tap counter alone
        // decides between play/pause, chrome toggle and favourite.
        binding.touchZoneCenter.setOnTouchListener { _, event -> centerTaps.onTouch(event); true }
        pin = ViewerMediaPin(binding.btnPinMedia) { currentMedia }
        // The hide and show callbacks flip chromeVisible and redraw; the last lambda reports
        // whether a photo is shown.
        autoHide = PlaybackControlsAutoHide(this, { chromeVisible = false; updateChrome() }, { chromeVisible = true; updateChrome() }) {
            currentMedia?.isVideo == false
        }
        // The A-B control reads and writes the loop pair through callbacks, so progressTick sees
        // new points on its next run.
        ViewerAbTimeControls(this, binding, exoPlayer, { currentMedia?.id }, { loop }) { a, b -> loop = a to b }
        // Called by the playback mode when it wants the next video; returning false tells it there
        // is none to move to.
        playbackMode = ViewerPlaybackModeControl(this, binding.btnPlaybackMode, exoPlayer) {
            val next = ViewerPlaybackMode.nextVideo(position, viewerMediaItems.map(MediaItemObj::isVideo))
                ?: return@ViewerPlaybackModeControl false
            navigateToPosition(next, false)
            true
        }
        // Installs the back handling that leaves viewer selection.
        ViewerSelectionBack.install(this)
    }

    /**
     * Minutes are not split into hours: 125_000 ms gives 2:05, 3_700_000 ms gives 61:40, negatives
     * give 0:00.
     */
    private fun time(ms: Long): String {
        val seconds = ms.coerceAtLeast(0L) / 1000
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    /**
     * Ignored for photos, so the shared side zones and keys do nothing there.
     */
    private fun seekBy(delta: Long) {
        if (currentMedia?.isVideo != true) return
        // The target is clamped to the video; while the duration is unknown media3 reports a
        // negative value, which becomes 0 here, so the seek lands at the start.
        exoPlayer.seekTo((exoPlayer.currentPosition + delta).coerceIn(0L, exoPlayer.duration.coerceAtLeast(0L)))
    }

    /**
     * Used by the centre tap, the button and the space key.
     */
    private fun togglePlayback() {
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
    }

    /**
     * Keeps the button icon in step with the player, whatever started or stopped playback.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        binding.btnVideoPlayPause.bindPlayback(isPlaying)
    }

    /**
     * ViewerLoopNavigation decides whether moving past either end wraps or stops; a null result
     * leaves the viewer where it is.
     */
    private fun navigateByDirection(direction: Int) {
        if (viewerMediaItems.isEmpty()) return
        val target = ViewerLoopNavigation.position(position + direction, viewerMediaItems.size) ?: return
        navigateToPosition(target, false)
    }

    /**
     * target is passed through MediaViewerPositionUtil.getMediaIndex and clamped, so out-of-range
     * values select the first or last item.
     */
    fun navigateToPosition(target: Int, smoothScroll: Boolean) {
        if (viewerMediaItems.isEmpty()) return
        val index = MediaViewerPositionUtil.getMediaIndex(target, this).coerceIn(0, viewerMediaItems.size - 1)
        // Reselecting the shown item does nothing and does not count toward the ad cadence.
        // Callers that must reshow the same index clear currentMedia first.
        if (index == position && currentMedia != null) return
        // Every 15th media change asks for the full-page ad, shown over this media until the user moves on.
        adCadence.mediaChanged()
        if (adCadence.due && viewerAds.show(::leaveAd)) {
            adCadence.adShown()
            return
        }
        // When an ad is shown the media stays unchanged; leaveAd later navigates one step from the
        // current position.
        showMedia(index)
    }

    /**
     * The only place that changes the shown item; an index outside the list does nothing.
     */
    private fun showMedia(index: Int) {
        val media = viewerMediaItems.getOrNull(index) ?: return
        // A document (a row of the Files tab, a PDF in an album) opens in the document viewer.
        if (DocumentViewerIntents.isDocument(media)) {
            startActivity(DocumentViewerIntents.create(this, media))
            // With nothing shown yet the viewer would be empty, so it closes and leaves only the
            // document viewer.
            if (currentMedia == null) finish()
            return
        }
        // Must run before position and currentMedia change, so the outgoing video's place is
        // stored rather than the incoming one's.
        saveResumePosition()
        position = index
        paneState.position = index
        LibraryFragment.currentPosition = index
        currentMedia = media
        // A-B points belong to one video and must not carry over to the next item.
        loop = null to null
        binding.layoutMediaTitle.bind(
            media.nameRaw ?: media.name,
            "${media.folderPath ?: media.folderName ?: getString(R.string.unknown)}   ${media.size.getSize(this)}",
        )
        thumbnailStrip.setSelectedPosition(index)
        thumbnailStrip.scrollToPosition(index)
        // Resets zoom without animation so a new photo never opens at the previous zoom.
        binding.photoView.engine.zoomTo(1f, false)
        if (media.isVideo) {
            binding.photoView.visibility = View.GONE
            binding.playerView.visibility = View.VISIBLE
            playVideo(media)
        } else {
            // Stopping the player ends playback and its decoding while a photo is shown.
            exoPlayer.stop()
            binding.playerView.visibility = View.GONE
            binding.photoView.visibility = View.VISIBLE
            Glide.with(this).load(media.uri).into(binding.photoView)
        }
        playbackMode.showMedia(media.isVideo)
        // Only items served by this app's own stream authority get the save offer.
        media.uri?.takeIf { it.authority == "$packageName.stream" }?.let { offerStreamSave(it) }
        locationControl.refresh()
        pin.refresh()
        updateChrome()
        updateFavorite()
        updateViewerSelectionControl()
    }

    /**
     * An item without a Uri leaves the player as it was.
     */
    private fun playVideo(media: MediaItemObj) {
        val uri = media.uri ?: return
        exoPlayer.setMediaItem(
            MediaItem.Builder().setUri(uri).apply {
                // An explicit MIME type is set only when MediaTypeSupport finds one for the type
                // or file name; otherwise media3 infers the format.
                MediaTypeSupport.playbackMimeType(media.mimeType, media.nameRaw)?.let(::setMimeType)
            }.build(),
            resumePositions.read(uri.toString(), media.duration),
        )
        // Set before prepare so playback starts by itself once the player is ready.
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
    }

    /** Keeps where the shown video stands, for its next start. */
    private fun saveResumePosition() {
        // Only videos with a Uri keep a position; the Uri string is the key that playVideo reads
        // back.
        val uri = currentMedia?.takeIf { it.isVideo }?.uri ?: return
        // The ended flag lets the store treat a finished video differently from one stopped
        // partway.
        resumePositions.save(uri.toString(), exoPlayer.currentPosition, exoPlayer.duration, exoPlayer.playbackState == Player.STATE_ENDED)
    }

    private fun toggleChrome() {
        chromeVisible = !chromeVisible
        updateChrome()
    }

    /**
     * Recomputes every chrome control from chromeVisible, the shown item and the split state, so
     * callers only change those and call this.
     */
    private fun updateChrome() {
        val media = currentMedia
        val video = media?.isVideo == true
        val recycled = media?.let(RecycleBinUtil::isRecycleBinMedia) == true
        val chrome = if (chromeVisible) View.VISIBLE else View.GONE
        binding.topToolbar.visibility = chrome
        // The bottom bar needs an item to act on, so it stays hidden while nothing is shown.
        binding.bottomToolbar.visibility = if (chromeVisible && media != null) View.VISIBLE else View.GONE
        val videoChrome = if (chromeVisible && video) View.VISIBLE else View.GONE
        binding.videoControlsToolbar.visibility = videoChrome
        binding.centerPlaybackControls.visibility = videoChrome
        binding.playbackOptions.visibility = if (chromeVisible) View.VISIBLE else View.GONE
        binding.btnRestoreMedia.visibility = if (recycled) View.VISIBLE else View.GONE
        binding.btnFavorite.visibility = if (recycled) View.GONE else View.VISIBLE
        binding.btnEdit.visibility = if (recycled) View.GONE else View.VISIBLE
        // Text extraction depends only on the item, not on chromeVisible: photos outside the
        // recycle bin.
        binding.btnExtractText.visibility = if (!video && !recycled) View.VISIBLE else View.GONE
        // The close button follows the split panel alone, so it stays reachable with the chrome
        // hidden.
        binding.btnCloseSplit.visibility = if (browserPanel.isVisible) View.VISIBLE else View.GONE
        binding.btnSplitScreen.visibility = if (chromeVisible && !recycled && !browserPanel.isVisible) View.VISIBLE else View.GONE
        binding.btnMute.bindMute(ViewerPlaybackSettings.muted(this))
    }

    /**
     * Does nothing while no item is shown; otherwise marks the heart from the latest favourites
     * set.
     */
    private fun updateFavorite() {
        val media = currentMedia ?: return
        binding.btnFavorite.showFavorite(media.id in favoritesKeys, R.drawable.ic_viewer_favorite)
    }

    /**
     * Selected ids are kept as strings in App. Move is disabled only in selection mode with none
     * selected: active with 0 disables it, active with 2 or inactive enables it.
     */
    fun updateViewerSelectionControl() {
        val count = App.viewerSelectedMediaIds.size
        val active = App.viewerMultiSelectActive && currentMedia != null
        binding.moveSelectionCount.text = count.toString()
        binding.moveSelectionCount.visibility = if (App.viewerMultiSelectActive) View.VISIBLE else View.GONE
        binding.btnMove.isEnabled = !App.viewerMultiSelectActive || count > 0
        binding.topToolbar.setControlVisibility(binding.btnCancelSelection, if (active) View.VISIBLE else View.GONE)
        binding.topToolbar.setControlVisibility(binding.btnMultiSelectCurrent, if (active) View.VISIBLE else View.GONE)
        binding.btnMultiSelectCurrent.isChecked = currentMedia?.id?.toString() in App.viewerSelectedMediaIds
    }

    /**
     * Selecting or unselecting the current item also turns selection mode on.
     */
    private fun toggleCurrentSelection() {
        val id = currentMedia?.id?.toString() ?: return
        App.viewerMultiSelectActive = true
        // remove returns false when the id was absent, so one call toggles: present ids are
        // dropped, absent ones added.
        if (!App.viewerSelectedMediaIds.remove(id)) App.viewerSelectedMediaIds.add(id)
        updateViewerSelectionControl()
    }

    /**
     * The sources are a lazy sequence, so later ones are built only if ViewerMoveSelection asks
     * for them; stored ids that are not numbers are dropped.
     */
    private fun selectedForMove(): List<MediaItemObj> {
        val library = (application as App).libraryViewModel
        return ViewerMoveSelection.resolveSources(
            sequence {
                yield(viewerMediaItems)
                yield(library.mediaItems.value.orEmpty())
                yield(library.recycleBinItems.value.orEmpty())
                yield(CrossAlbumSelection.selected(viewerMediaItems))
            },
            currentMedia,
            App.viewerMultiSelectActive,
            App.viewerSelectedMediaIds.mapNotNull { it.toLongOrNull() }.toSet(),
        ) { it.id }
    }

    /**
     * An empty resolution starts nothing. The items reach the picker through App.pendingMoveItems,
     * and the anchor is kept in the instance state in case the activity is recreated meanwhile.
     */
    private fun moveViewerFiles(copy: Boolean) {
        val items = selectedForMove()
        if (items.isEmpty()) return
        moveAnchorId = currentMedia?.id
        App.pendingMoveItems = items
        movePickerLauncher.launch(
            Intent(this, MovePickerActivity::class.java)
                .putExtra("app.iso.gk.START_MOVE_MODE", true)
                .putExtra("app.iso.gk.MOVE_PICKER", true)
                .putExtra("app.iso.gk.COPY_MODE", copy),
        )
    }

    /**
     * Recycle-bin items first pass the permanent delete confirmation; on Android 13 and later the
     * notification permission is asked once before the delete starts.
     */
    private fun deleteCurrent() {
        val media = currentMedia ?: return
        val start = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startDelete(media)
            }
        }
        if (RecycleBinUtil.isRecycleBinMedia(media)) showPermanentMediaDeleteDialog(media, this) { start() } else start()
    }

    /**
     * Shows the progress notice before the ViewModel starts, so a fast result replaces it.
     */
    private fun startDelete(media: MediaItemObj) {
        DeleteNotificationHelper.showProgress(this, 0, 1, true)
        deleteMediaViewModel.deleteMedia(media)
    }

    /** Drops the shown item after a delete or restore and moves to its neighbour, or closes. */
    private fun removeCurrent() {
        // The next index is computed on the list before the item is removed; no neighbour means
        // the viewer closes.
        val media = currentMedia ?: return
        val next = ViewerMoveSelection.nextItemIndex(viewerMediaItems, media.id, setOf(media.id)) { it.id }
        viewerMediaItems = viewerMediaItems.filter { it.id != media.id }
        paneState.viewerItems = viewerMediaItems
        thumbnailStrip.submitList(viewerMediaItems)
        if (next == null) finish() else {
            // Cleared so navigateToPosition does not skip when the neighbour now has the same
            // index as the removed item.
            currentMedia = null
            navigateToPosition(next, false)
        }
    }

    /**
     * Only items in the recycle bin can be restored; the button stays disabled while the restore
     * runs off the main thread.
     */
    private fun restoreCurrent() {
        val media = currentMedia?.takeIf(RecycleBinUtil::isRecycleBinMedia) ?: return
        lifecycleScope.launch {
            binding.btnRestoreMedia.isEnabled = false
            // A failed Result counts as not restored, so the item stays shown.
            val restored = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                RestoreCurrentMediaResult(this@VideoPlayerActivity, media).restore()
            }.getOrDefault(false)
            // On success the item leaves both the library list and this viewer.
            binding.btnRestoreMedia.isEnabled = true
            if (restored) {
                (application as App).libraryViewModel.removeMediaItems(listOf(media))
                removeCurrent()
            }
        }
    }

    /** Closes the full-page ad and moves [position] (-1 or +1, the ad page's swipe or arrow) from the media under it. */
    fun leaveAd(position: Int) {
        // The parameter shadows the field: it is the step, while navigateByDirection still reads
        // the field for the current index.
        viewerAds.dismiss()
        navigateByDirection(position)
    }

    /** Scales the thumbnail sidebar width; 1 restores the layout width. */
    fun resizeThumbnailStrip(multiplier: Float) {
        binding.thumbnailSidebar.sizeTo((thumbnailWidth * multiplier).toInt(), true)
    }

    /**
     * Values below 1 become 1, and the header is redrawn with the current sidebar visibility.
     */
    fun setThumbnailColumns(value: Int) {
        thumbnailColumns = value.coerceAtLeast(1)
        thumbnailStrip.columns = thumbnailColumns
        binding.thumbnailStripHeader.render(binding.thumbnailSidebar.visibility == View.VISIBLE, null, thumbnailColumns)
    }

    /**
     * Returns true only for the keys it handles, so others reach normal dispatch.
     */
    override fun keyboardMedia(key: Int): Boolean = when (key) {
        KeyEvent.KEYCODE_DPAD_LEFT -> { navigateByDirection(-1); true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> { navigateByDirection(1); true }
        KeyEvent.KEYCODE_SPACE -> { togglePlayback(); true }
        else -> false
    }

    /**
     * The first handler that claims the event wins: selection back, split panel zoom and scroll,
     * then browser events skip the thumbnail wheel, which only handles the rest.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (ViewerSelectionBack.mouse(this, event)) return true
        if (browserPanel.handleFocusedMouseZoom(event) || browserPanel.handleMediaScroll(event)) return true
        if (browserPanel.isBrowserEvent(event)) return super.dispatchGenericMotionEvent(event)
        if (ThumbnailWheelScroll.handle(event, thumbnailStrip)) return true
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Nothing happens while no item is shown.
     */
    override fun onMediaMenuBtnClicked(mediaMenuAction: MediaOffCanvas.MediaMenuAction) {
        val media = currentMedia ?: return
        when (mediaMenuAction) {
            // Wallpaper applies to photos only.
            MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER ->
                if (!media.isVideo) SetWallpaperImageBottomSheet(this).show(supportFragmentManager, "wallaper")
            MediaOffCanvas.MediaMenuAction.DETAILS ->
                startActivity(Intent(this, DetailsMediaActivity::class.java).putExtra("MediaKey", media))
            MediaOffCanvas.MediaMenuAction.MULTI_SELECT -> {
                App.viewerMultiSelectActive = true
                App.viewerSelectedMediaIds.add(media.id.toString())
                updateViewerSelectionControl()
            }
        }
    }

    /**
     * The screen choice is kept so requestCropImage can apply the cropped output to it.
     */
    override fun onSetWallpaperBtnClicked(typeScreen: SetWallpaperImageBottomSheet.TypeScreen) {
        val uri = currentMedia?.uri ?: return
        this.typeScreen = typeScreen
        requestCropImage.launch(getCropIntent(uri, true))
    }

    /**
     * Sheet actions are routed through performClick so they run the same listeners as the buttons;
     * rename acts on the same items a move would take.
     */
    override fun onViewerAction(id: Int) {
        when (id) {
            R.id.btnShare -> binding.btnShare.performClick()
            R.id.btnCopy -> binding.btnCopy.performClick()
            R.id.btnDetails -> binding.btnDetails.performClick()
            R.id.btnMultiSelect -> binding.btnMultiSelect.performClick()
            R.id.btnSetAsWallpaper -> onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER)
            R.id.btnFavorite -> binding.btnFavorite.performClick()
            R.id.btnRestore -> binding.btnRestoreMedia.performClick()
            R.id.btnMove -> binding.btnMove.performClick()
            R.id.btnEdit -> binding.btnEdit.performClick()
            R.id.actionRename -> ViewerFavoritesActions.rename(this, selectedForMove())
            R.id.btnDelete -> binding.btnDelete.performClick()
            else -> Unit
        }
    }

    /**
     * Each lambda reads or acts on live state when the sheet calls it, not on values from when it
     * was built.
     */
    override fun viewerControls(): ViewerControlsSheet.Controls = ViewerControlsSheet.Controls(
        currentMedia?.isVideo == true,
        { binding.photoView.engine.zoom },
        { binding.photoView.engine.zoomTo(it, true) },
        { ViewerPlaybackSettings.muted(this) },
        { binding.btnMute.performClick() },
        { binding.btnPlaybackMode.performClick() },
        { binding.btnAbLoop.performClick() },
    )

    /**
     * The shown item's Uri, or null when nothing is shown.
     */
    override fun quickTapSource() = currentMedia?.uri

    override fun openPaneMedia(items: List<MediaItemObj>, index: Int, source: View?): Boolean =
        browserPanel.openMedia(items, index, source)

    override fun openStarredSplit(entry: SplitViewBookmarks.Entry): Boolean = browserPanel.openStarredSplit(entry)

    /**
     * Every touch is passed to the split panel and the auto-hide timer before normal dispatch, and
     * is never consumed here.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        browserPanel.onControlsInteraction(event)
        autoHide.touch(event)
        return super.dispatchTouchEvent(event)
    }

    /**
     * The location control is refreshed whatever the user answered.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        locationControl.refresh(true)
    }

    /** Reads the text of the shown photo and lists it in a sheet (copy, share). */
    private fun extractText() {
        // Photos only; the button is disabled while recognition runs so it cannot start twice.
        val uri = currentMedia?.takeIf { !it.isVideo }?.uri ?: return
        binding.btnExtractText.isEnabled = false
        lifecycleScope.launch {
            // Recognition runs on the Default dispatcher; runCatching turns any thrown error into
            // the failure message instead of a crash.
            runCatching { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) { ExtractTextFromMediaResult(this@VideoPlayerActivity, uri).extract() } }
                .onSuccess { result ->
                    if (result.isEmpty) showMessage(getString(R.string.ocr_no_text_found))
                    else ExtractedTextBottomSheet.show(supportFragmentManager, result.fullText, result.wordCount, result.characterCount)
                }
                .onFailure { showMessage("Could not read text: ${it.localizedMessage ?: "Unknown error"}") }
            // Re-enabled after either outcome.
            binding.btnExtractText.isEnabled = true
        }
    }

    /**
     * The tick starts here and stops in onPause, so it only runs while the viewer is in the
     * foreground; a shown video resumes.
     */
    override fun onResume() {
        super.onResume()
        binding.root.post(progressTick)
        if (currentMedia?.isVideo == true) exoPlayer.play()
    }

    override fun onPause() {
        super.onPause()
        binding.root.removeCallbacks(progressTick)
        // Saving here means a video's place is kept even when the activity is later destroyed
        // without another showMedia.
        saveResumePosition()
        exoPlayer.pause()
    }

    /**
     * The listener is removed before release; the player must not be used after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        exoPlayer.removeListener(this)
        exoPlayer.release()
        viewerAds.destroy()
    }
}
