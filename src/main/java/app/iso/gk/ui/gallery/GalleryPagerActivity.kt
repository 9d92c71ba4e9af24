/*
 * Shows a full-screen, page-by-page viewer over a mutable copy of the shared media list. A paging
 * RecyclerView drives page changes, and each change runs playCurrentVideo, which sets
 * mediaSelected and refreshes the title, favorite icon, thumbnail strip, chrome and selection
 * controls. Photo pages get tap-to-navigate and double-tap zoom reset. Any navigation that lands
 * on a video hands the list and adapter position to VideoPlayerActivity through static fields and
 * finishes this activity. Toolbar buttons, the actions sheets, keyboard keys and the mouse wheel
 * all end in the same navigation, move, delete, restore and favorite paths, and one ExoPlayer is
 * paused, stopped and released with the lifecycle.
 */
package app.iso.gk.ui.gallery

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Matrix
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.iso.gk.R
import app.iso.gk.adapter.GalleryPagerAdapter
import app.iso.gk.databinding.ActivityGalleryPagerBinding
import app.iso.gk.databinding.CardGalleryPagerBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.QuickTapNfc
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.bottomsheet.SetWallpaperImageBottomSheet
import app.iso.gk.ui.edit.PhotoEditActivity
import app.iso.gk.ui.edit.VideoEditActivity
import app.iso.gk.ui.info.DetailsMediaActivity
import app.iso.gk.ui.mainnavigation.LibraryFragment
import app.iso.gk.ui.offcanvas.MediaOffCanvas
import app.iso.gk.ui.offcanvas.ViewerActionsSheet
import app.iso.gk.ui.offcanvas.ViewerControlsSheet
import app.iso.gk.ui.viewer.VideoPlayerActivity
import app.iso.gk.utils.CrossAlbumSelection
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DeleteNotificationHelper
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.PageLayoutManager
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.ThumbnailWheelScroll
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.ViewerLoopNavigation
import app.iso.gk.utils.ViewerMouseArea
import app.iso.gk.utils.ViewerMoveSelection
import app.iso.gk.utils.ViewerPlaybackMode
import app.iso.gk.utils.ViewerPlaybackModeControl
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.utils.ViewerSelectionBack
import app.iso.gk.utils.WallpaperState
import app.iso.gk.utils.getCropIntent
import app.iso.gk.utils.getSize
import app.iso.gk.utils.shareMedia
import app.iso.gk.utils.showMessage
import app.iso.gk.utils.showPermanentMediaDeleteDialog
import app.iso.gk.viewholder.GalleryPagerViewHolder
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import app.iso.gk.viewmodel.ImageWallpaperViewModel
import com.otaliastudios.zoom.ZoomEngine
import com.yalantis.ucrop.UCrop
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

@AndroidEntryPoint(app.iso.gk.ui.ThemedActivity::class)
class GalleryPagerActivity : Hilt_GalleryPagerActivity(), PageLayoutManager.OnPageChangeListener,
    Player.Listener, MediaOffCanvas.MediaMenuListener,
    SetWallpaperImageBottomSheet.SetWallpaperListener, ZoomEngine.Listener,
    ViewerActionsSheet.Host, ViewerControlsSheet.Host {

    /**
     * Inflated lazily. The install calls run once, on that same first access, so every later use
     * of binding sees the sidebar, both toolbars and the transport controls already wired.
     */
    internal val binding: ActivityGalleryPagerBinding by lazy {
        ActivityGalleryPagerBinding.inflate(layoutInflater).also {
            it.thumbnailSidebar.install(
                it.thumbnailStripHeader,
                it.recyclerViewThumbnailStrip,
                true,
            )
            it.bottomToolbar.install(0, false)
            it.topToolbar.install(it.layoutMediaTitle)
            it.legacyPlaybackControls.installTransport(false)
        }
    }

    /**
     * Created on first access, and setListeners always makes that access. REPEAT_MODE_ONE loops
     * the current item. The starting volume comes from the playback settings, and playbackListener
     * keeps it in step afterwards. The player is released in onDestroy.
     */
    private val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(this).apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = ViewerPlaybackSettings.effectiveVolume(this@GalleryPagerActivity)
        }
    }

    /**
     * Has no built-in controller, so playback is toggled only by this activity's own code.
     * dettachParentView moves this single view from page to page.
     */
    private val playerView: PlayerView by lazy {
        PlayerView(this).apply {
            useController = false
            player = exoPlayer
        }
    }
    /**
     * Set only in playCurrentVideo. Every reader checks isInitialized first, either directly or
     * through currentMedia, because nothing sets it before the first page is attached or selected.
     */
    internal lateinit var mediaSelected: MediaItemObj

    /**
     * Copied from App.mediaItems once, on first access. The adapter, the thumbnail strip and the
     * move selection all share this list, and it is written back to App.mediaItems when handing
     * off to VideoPlayerActivity.
     */
    internal val viewerMediaItems: MutableList<MediaItemObj> by lazy { App.mediaItems.toMutableList() }

    /**
     * Adapter positions and media indices can differ. Code converts between them with
     * getAdapterPositionForMediaIndex and getMediaIndex before talking to the thumbnail strip or
     * LibraryFragment.
     */
    internal val adapter: GalleryPagerAdapter by lazy { GalleryPagerAdapter(viewerMediaItems, this, this) }
    internal val thumbnailStrip get() = binding.recyclerViewThumbnailStrip
    /**
     * Holds the expanded sidebar width and the collapsed header width. Both are read from the
     * layout params once, at first use, so updateThumbnailStripVisibility can switch between the
     * two original sizes.
     */
    private val thumbnailWidths by lazy {
        binding.thumbnailSidebar.layoutParams.width to
            binding.thumbnailStripHeader.layoutParams.width
    }

    /**
     * Binding of the page that playCurrentVideo last bound. The space key, the STATE_READY handler
     * and updateVideoControlsVisibility all act on this page, and each does nothing while it is
     * null.
     */
    private var currentGalleryPagerBinding: CardGalleryPagerBinding? = null
    private val wallpaperViewModel by viewModels<ImageWallpaperViewModel>()
    private val favoritesViewModel by viewModels<FavoritesViewModel>()
    /**
     * Ids of favorite media. The set is rebuilt on each favorites emission and read by
     * setFavoriteIcon.
     */
    private var favoritesKeys = HashSet<Long>()
    private val deleteMediaViewModel by viewModels<DeleteMediaViewModel>()
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. The result is handled inside a coroutine on lifecycleScope.
     */
    private val movePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { lifecycleScope.launch { MovePickerResultHandler(this@GalleryPagerActivity, it).handle() } }
    private val playbackPrefs by lazy { ViewerPlaybackSettings.prefs(this) }
    /**
     * Kept as a field because SharedPreferences holds change listeners only weakly. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private val playbackListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        exoPlayer.volume = ViewerPlaybackSettings.effectiveVolume(this)
    }

    /**
     * Set before finishing into VideoPlayerActivity. onDestroy then leaves
     * LibraryFragment.currentPosition and the thumbnail-strip flag alone for the next activity to
     * read.
     */
    private var handingOffToVideoPlayer = false
    /**
     * Id of the media shown when a move or copy starts. It is saved and restored across recreation
     * so MovePickerResultHandler can still read it.
     */
    internal var moveAnchorId: Long? = null
    /**
     * Time of the last page change caused by the wheel, used to rate-limit wheel navigation.
     */
    private var lastMouseWheelNavigationTime = 0L
    /**
     * X of the most recent touch-down on the photo. The click handler uses it to pick a direction.
     */
    private var lastPhotoTapX = 0f
    /**
     * Time of the last accepted single tap on a photo. It is set to 0 after a double tap, so a
     * third tap counts as a fresh first tap.
     */
    private var lastPhotoTapTime = 0L

    internal var currentAdapterPosition = 0

    /**
     * Left and right step one page with the default smooth scroll, and space toggles the current
     * video. Any other key returns false so the caller can handle it.
     */
    override fun keyboardMedia(key: Int): Boolean = when (key) {
        KeyEvent.KEYCODE_DPAD_LEFT -> { navigateByDirection(-1); true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> { navigateByDirection(1); true }
        KeyEvent.KEYCODE_SPACE -> { currentGalleryPagerBinding?.let(::toggleVideoPlayback); true }
        else -> false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key is checked before reading because getLong returns 0 for a missing key, and 0
        // could not be told apart from a real media id.
        moveAnchorId = savedInstanceState.takeIf { it?.containsKey("viewer.moveAnchor") == true }
            ?.getLong("viewer.moveAnchor")
        // When a favorites collection move is observed, the selection count and move button are
        // refreshed.
        ViewerFavoritesActions.observeCollectionMoves(this) { updateViewerSelectionControl() }
        // Makes the hardware volume keys control media volume while this viewer is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        setContentView(binding.root)
        playbackPrefs.registerOnSharedPreferenceChangeListener(playbackListener)
        // A negative stored brightness means no override, so the window keeps the system
        // brightness.
        val brightness = ViewerPlaybackSettings.brightness(this)
        if (brightness >= 0f) {
            window.attributes = window.attributes.apply { screenBrightness = brightness }
        }
        // Null on a fresh start. After recreation it is the adapter position written by
        // onSaveInstanceState.
        setupRecyclerView(savedInstanceState?.getInt("viewer.adapterPosition"))
        setupThumbnailStrip()
        setListeners()
        setObservers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("viewer.adapterPosition", currentAdapterPosition)
        moveAnchorId?.let { outState.putLong("viewer.moveAnchor", it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets the paging layout manager and adapter, then chooses the start page.
     */
    private fun setupRecyclerView(savedPosition: Int? = null) {
        binding.recyclerView.layoutManager = PageLayoutManager(0, this, this)
        binding.recyclerView.adapter = adapter

        // A saved position wins. Next comes an intent flag saying LibraryFragment.currentPosition
        // already holds an adapter position, as VideoPlayerActivity-style handoffs set it.
        // Otherwise that value is a media index and is converted. For example, media index 5 may
        // map to adapter position 6 if the adapter has an extra item before it.
        val startPos = if (savedPosition != null) {
            savedPosition
        } else if (intent.getBooleanExtra(EXTRA_POSITION_IS_ADAPTER, false)) {
            LibraryFragment.currentPosition
        } else {
            adapter.getAdapterPositionForMediaIndex(LibraryFragment.currentPosition)
        }
        currentAdapterPosition = startPos
        // Written back so the shared static always holds an adapter position while this viewer is
        // open.
        LibraryFragment.currentPosition = startPos
        binding.recyclerView.scrollToPosition(startPos)
    }

    /**
     * The strip is offered only when the app flag is set and the device is in landscape. It starts
     * expanded whenever it is offered.
     */
    private fun setupThumbnailStrip() {
        thumbnailStripAvailable = App.showMediaViewerThumbnailStrip &&
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        thumbnailStripVisible = thumbnailStripAvailable
        // Runs even when the strip is not offered, so the sidebar gets hidden.
        updateThumbnailStripVisibility()
        if (!thumbnailStripAvailable) return
        val mediaIndex = adapter.getMediaIndex(currentAdapterPosition)
        thumbnailStrip.submitList(viewerMediaItems)
        // The strip reports a media index. It is converted to an adapter position and jumped to
        // without smooth scrolling.
        thumbnailStrip.onThumbnailClick = { index ->
            navigateToPosition(adapter.getAdapterPositionForMediaIndex(index), false)
        }
        thumbnailStrip.setSelectedPosition(mediaIndex)
        thumbnailStrip.scrollToPosition(mediaIndex)
    }

    /**
     * These fields are initialized when the activity is constructed, so they already have their
     * values by the time onCreate calls setupThumbnailStrip.
     */
    private var thumbnailStripVisible = false
    private var thumbnailStripAvailable = false

    private fun setObservers() {
        // Each emission replaces the whole set rather than merging into it. The thumbnail strip
        // and the bottom button then show the new state.
        favoritesViewModel.favorites.observe(this) {
            favoritesKeys.clear()
            it.map { media -> favoritesKeys.add(media.id) }
            thumbnailStrip.setFavorites(favoritesKeys)
            setFavoriteIcon()
        }

        // True means the single pending delete finished, so the viewer closes. False posts a
        // canceled notification.
        deleteMediaViewModel.mediaDeleted.observe(this) {
            if (it) {
                DeleteNotificationHelper.showComplete(this, 1)
                finish()
            } else DeleteNotificationHelper.showCanceled(this)
        }
        // A non-null IntentSender means the system needs the user's consent before deleting. The
        // outcome comes back in deleteVideoForResult.
        deleteMediaViewModel.permissionForDeleteMedia.observe(this) {
            if (it != null) {
                deleteVideoForResult.launch(
                    IntentSenderRequest.Builder(it).build()
                )
            }
        }
        // Null states are ignored. Completion swaps the loading animation for the finish
        // animation, which hides itself after 1500 ms. An error shows a message and stops the
        // loading animation.
        wallpaperViewModel.wallpaperState.observe(this) {
            it ?: return@observe
            when (it) {
                WallpaperState.ON_START -> {
                    binding.animLoading.visibility = View.VISIBLE
                    binding.animLoading.playAnimation()
                }

                WallpaperState.ON_COMPLETE -> {
                    binding.animLoading.cancelAnimation()
                    binding.animLoading.visibility = View.GONE

                    binding.animFinish.visibility = View.VISIBLE
                    binding.animFinish.playAnimation()
                    binding.animFinish.postDelayed(
                        { binding.animFinish.visibility = View.GONE }, 1500L
                    )
                }

                WallpaperState.ON_ERROR -> {
                    this.showMessage("Error on change wallpaper...")
                    binding.animLoading.cancelAnimation()
                    binding.animLoading.visibility = View.GONE
                }
            }
        }
    }

    /**
     * After the user allows the delete, progress is shown and the view model finishes the delete
     * it was holding. A refusal shows the canceled notification.
     */
    private val deleteVideoForResult = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            DeleteNotificationHelper.showProgress(this, 0, 1, true)
            deleteMediaViewModel.deletePendingMedia()
        } else {
            DeleteNotificationHelper.showCanceled(this)
        }
    }

    /**
     * The grant result is not checked. Deletion of the current media proceeds after the dialog
     * whether permission was granted or not.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        currentMedia()?.let(::startDeleteMedia)
    }

    /**
     * Returns true when deletion may start now. Returns false after launching the request on API
     * 33 and above; the launcher callback then starts the delete instead.
     */
    private fun requestNotificationPermissionIfNeeded(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            false
        } else {
            true
        }

    /**
     * Shows progress as 0 of 1 before the view model starts deleting.
     */
    private fun startDeleteMedia(mediaItem: MediaItemObj) {
        DeleteNotificationHelper.showProgress(this, 0, 1, true)
        deleteMediaViewModel.deleteMedia(mediaItem)
    }

    /**
     * Read from the intent on every access. It switches the move button between collections and
     * folders.
     */
    private val fromFavorites: Boolean
        get() = intent.getBooleanExtra("viewer.fromFavorites", false)

    /**
     * Gathers candidate lists: the viewer list, the library's media and recycle bin, and the
     * cross-album selection. ViewerMoveSelection resolves these against the current media, the
     * multi-select flag and the selected ids, matching by id.
     */
    private fun selectedForMove(): List<MediaItemObj> {
        val libraryViewModel = (application as App).libraryViewModel
        // The sequence builder evaluates each source only when resolveSources iterates up to it.
        val candidates = sequence {
            yield(viewerMediaItems)
            yield(libraryViewModel.mediaItems.value.orEmpty())
            yield(libraryViewModel.recycleBinItems.value.orEmpty())
            yield(CrossAlbumSelection.selected(viewerMediaItems))
        }
        return ViewerMoveSelection.resolveSources(
            candidates,
            currentMedia(),
            App.viewerMultiSelectActive,
            App.viewerSelectedMediaIds.mapNotNull { it.toLongOrNull() }.toSet(),
        ) { it.id }
    }

    /**
     * Moves, or copies when copy is true. An empty selection does nothing. The items travel
     * through App.pendingMoveItems rather than the intent, and the picker is opened in move mode
     * with a copy flag.
     */
    private fun moveViewerFiles(copy: Boolean = false) {
        val items = selectedForMove()
        if (items.isEmpty()) return
        moveAnchorId = currentMedia()?.id
        App.pendingMoveItems = items
        movePickerLauncher.launch(
            Intent(this, MovePickerActivity::class.java)
                .putExtra("app.iso.gk.START_MOVE_MODE", true)
                .putExtra("app.iso.gk.MOVE_PICKER", true)
                .putExtra("app.iso.gk.COPY_MODE", copy)
        )
    }

    private fun setListeners() {
        // Clamps at the first page instead of wrapping, unlike navigateByDirection.
        binding.btnLegacyPrevious.setOnClickListener {
            navigateToPosition((currentAdapterPosition - 1).coerceAtLeast(0), false)
        }
        // The callback receives the next video chosen by ViewerPlaybackMode from the video flags
        // of viewerMediaItems, starting at the current index. The current index is -1 if no media
        // is shown. It returns false when there is no next video. Navigating to a video page hands
        // off to the video player.
        ViewerPlaybackModeControl(
            this,
            binding.btnPlaybackMode,
            exoPlayer,
        ) {
            val current = viewerMediaItems.indexOfFirst { it.id == currentMedia()?.id }
            val next = ViewerPlaybackMode.nextVideo(
                current,
                viewerMediaItems.map(MediaItemObj::isVideo),
            ) ?: return@ViewerPlaybackModeControl false
            navigateToPosition(adapter.getAdapterPositionForMediaIndex(next), false)
            true
        }
        // Choices from the sheet are routed to the existing buttons' click handlers, so each
        // action runs through the same code as the toolbar.
        binding.btnMoreActions.setOnClickListener {
            val isVideo = currentMedia()?.isVideo == true
            ViewerActionsSheet.show(
                supportFragmentManager,
                isVideo,
                fromFavorites,
                currentMedia()?.let(RecycleBinUtil::isRecycleBinMedia) == true,
            ) {
                when (it) {
                    R.id.btnShare -> binding.btnShare.performClick()
                    R.id.btnCopy -> binding.btnCopy.performClick()
                    R.id.btnDetails -> binding.btnDetails.performClick()
                    R.id.btnMultiSelect -> binding.btnMultiSelect.performClick()
                    R.id.btnSetAsWallpaper -> onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER)
                    R.id.actionRename -> ViewerFavoritesActions.rename(this, selectedForMove())
                    R.id.btnMove -> moveViewerFiles()
                }
            }
        }
        binding.btnFinish.setOnClickListener { finish() }
        ViewerSelectionBack.install(this)
        // Clears the cross-album selection and refreshes the count and move button.
        binding.btnCancelSelection.setOnClickListener {
            CrossAlbumSelection.clear()
            updateViewerSelectionControl()
        }
        binding.btnMultiSelectCurrent.setOnClickListener {
            toggleCurrentMediaSelection()
        }
        binding.btnRestore.setOnClickListener { restoreCurrentMedia() }
        // One button serves two roles: it restores media that is in the recycle bin and toggles
        // the favorite otherwise. setFavoriteIcon shows the matching icon.
        binding.btnRestoreBottom.setOnClickListener {
            val media = currentMedia() ?: return@setOnClickListener
            if (RecycleBinUtil.isRecycleBinMedia(media)) restoreCurrentMedia()
            else favoritesViewModel.toggleFavorite(media)
        }
        binding.btnShare.setOnClickListener { currentMedia()?.let { shareMedia(it) } }
        binding.btnCopy.setOnClickListener { moveViewerFiles(copy = true) }
        // From favorites, the selection goes to a collection chooser; otherwise it opens the
        // folder move picker.
        binding.btnMove.setOnClickListener {
            if (fromFavorites) ViewerFavoritesActions.chooseCollection(this, selectedForMove())
            else moveViewerFiles()
        }
        // Recycle-bin media is deleted permanently, but only after the confirmation dialog. Both
        // paths go through the notification-permission check. When that check launches a request,
        // the launcher callback performs the delete.
        binding.btnDelete.setOnClickListener {
            val media = currentMedia() ?: return@setOnClickListener
            if (RecycleBinUtil.isRecycleBinMedia(media)) {
                showPermanentMediaDeleteDialog(media, this) {
                    if (requestNotificationPermissionIfNeeded()) startDeleteMedia(media)
                }
            } else if (requestNotificationPermissionIfNeeded()) {
                startDeleteMedia(media)
            }
        }
        binding.btnSplitScreen.setOnClickListener { openAlbumsInSplitScreen() }
        // The header toggles whether the strip is expanded.
        binding.thumbnailStripHeader.onToggle = ::toggleThumbnailStrip
        binding.btnToggleChrome.setOnClickListener { toggleMediaChrome() }
        binding.btnDetails.setOnClickListener {
            onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.DETAILS)
        }
        binding.btnMultiSelect.setOnClickListener {
            onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.MULTI_SELECT)
        }
        // The menu button opens the same actions sheet as the more-actions button.
        binding.btnMenu.setOnClickListener { binding.btnMoreActions.performClick() }
        // Opens the video or photo editor, chosen by media type, and passes the media under
        // "MediaKey".
        binding.btnEdit.setOnClickListener {
            currentMedia()?.let {
                startActivity(
                    Intent(
                        this,
                        if (it.isVideo) VideoEditActivity::class.java
                        else PhotoEditActivity::class.java,
                    ).apply {
                        putExtra("MediaKey", it)
                    },
                )
            }
        }
        // Registers the activity so onPlaybackStateChanged can hide the poster thumbnail.
        exoPlayer.addListener(this)
    }

    /**
     * The play button is visible exactly while the player is paused by this toggle.
     */
    private fun toggleVideoPlayback(galleryPagerBinding: CardGalleryPagerBinding) {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
            galleryPagerBinding.btnPlay.visibility = View.VISIBLE
        } else {
            exoPlayer.play()
            galleryPagerBinding.btnPlay.visibility = View.GONE
        }
    }

    /**
     * The crop result yields a UCrop output uri. The wallpaper is set on the screen chosen earlier
     * in typeScreen, and nothing happens if no screen was chosen.
     */
    private val requestCropImage =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) result.data?.let { data ->
                UCrop.getOutput(data)?.let { output ->
                    typeScreen?.let { wallpaperViewModel.setWallpaper(output, it) }
                }
            }
        }

    /**
     * Order matters here. Selection-back mouse handling comes first, then thumbnail wheel
     * scrolling. Scroll events over either toolbar go to default dispatch so they are not turned
     * into page changes. Only after that does wheel navigation get a chance.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (ViewerSelectionBack.mouse(this, event)) return true
        if (ThumbnailWheelScroll.handle(event, binding.recyclerViewThumbnailStrip)) return true
        if (
            event.actionMasked == MotionEvent.ACTION_SCROLL &&
            ViewerMouseArea.overControls(
                event,
                binding.topToolbar,
                binding.bottomToolbar,
            )
        ) return super.dispatchGenericMotionEvent(event)
        return handleMouseWheelNavigation(event) ||
            super.dispatchGenericMotionEvent(event)
    }

    /**
     * Uses whichever axis moved more. The vertical value is negated, so wheel-down (negative
     * AXIS_VSCROLL) moves forward. For example, VSCROLL -1 and HSCROLL 0 give a delta of 1, which
     * is the next page.
     */
    private fun handleMouseWheelNavigation(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_SCROLL) return false
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false

        val primaryDelta = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        val horizontalDelta = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
        val delta = if (abs(primaryDelta) >= abs(horizontalDelta)) {
            -primaryDelta
        } else {
            horizontalDelta
        }
        // Tiny deltas return false so default dispatch still receives the event.
        if (abs(delta) < MOUSE_WHEEL_MIN_DELTA) return false

        val now = SystemClock.elapsedRealtime()
        // Events inside the 180 ms window are consumed without navigating, so a burst of wheel
        // ticks moves only one page.
        if (now - lastMouseWheelNavigationTime < MOUSE_WHEEL_NAVIGATION_INTERVAL_MS) return true

        lastMouseWheelNavigationTime = now
        navigateByDirection(if (delta > 0f) 1 else -1, false)
        return true
    }

    /**
     * ViewerLoopNavigation maps the raw target into range or returns null, which means stay put.
     * For example, with 10 items at position 9, a step of +1 gives 10. If that maps to 0,
     * crossedEdge is true and the jump is instant instead of a smooth scroll across every page.
     */
    private fun navigateByDirection(direction: Int, smoothScroll: Boolean = true) {
        if (adapter.itemCount == 0) return
        val unwrappedTarget = currentAdapterPosition + direction
        val target = ViewerLoopNavigation.position(unwrappedTarget, adapter.itemCount)
            ?: return
        val crossedEdge = unwrappedTarget != target
        navigateToPosition(target, smoothScroll = smoothScroll && !crossedEdge)
    }

    /**
     * Clamps to the valid range and ignores the current page. A video target hands off to the
     * video player and finishes this activity rather than paging to it.
     */
    internal fun navigateToPosition(position: Int, smoothScroll: Boolean = true) {
        if (adapter.itemCount == 0) return
        val target = position.coerceIn(0, adapter.itemCount - 1)
        if (target == currentAdapterPosition) return
        val targetMedia = adapter.getMedia(target)
        if (targetMedia?.isVideo == true) {
            openVideoPlayer(target)
            return
        }
        // The position is updated before scrolling. onPageSelected sets it again when a smooth
        // scroll settles.
        currentAdapterPosition = target
        exoPlayer.pause()
        if (smoothScroll) {
            binding.recyclerView.smoothScrollToPosition(target)
        } else {
            binding.recyclerView.scrollToPosition(target)
            // Posted so playCurrentVideo runs after the scroll request instead of inside it. That
            // method still updates the title and chrome even if the page view cannot yet be found.
            binding.recyclerView.post { playCurrentVideo(target) }
        }
    }
    /**
     * The poster thumbnail stays visible until the player reports it is ready to render.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        if (playbackState == Player.STATE_READY) currentGalleryPagerBinding?.thumbnail?.visibility =
            View.GONE
    }

    /**
     * Retries the current page once its view is attached, for when playCurrentVideo earlier found
     * no view.
     */
    override fun onPageAttached() {
        playCurrentVideo(currentAdapterPosition)
    }

    /**
     * Also marks the media as viewed in MediaArrivals and notifies QuickTapNfc that the shown
     * media changed.
     */
    override fun onPageSelected(position: Int, isBottom: Boolean) {
        currentAdapterPosition = position
        playCurrentVideo(position)
        currentMedia()?.let { MediaArrivals.get(this).viewed(it) }
        QuickTapNfc.changed(this)
    }

    /**
     * Restarts a selected video from the start after returning, and refreshes the favorite state,
     * which may have changed elsewhere.
     */
    override fun onResume() {
        super.onResume()
        if (::mediaSelected.isInitialized && mediaSelected.isVideo) {
            playVideo()
        }
        setFavoriteIcon()
    }

    override fun onPause() {
        super.onPause()

        exoPlayer.pause()
    }

    /**
     * stop frees playback resources but keeps the player reusable. playVideo prepares it again.
     */
    override fun onStop() {
        super.onStop()
        exoPlayer.stop()
    }

    /**
     * Statics are reset only when the viewer really closes, not when handing off to
     * VideoPlayerActivity. The player is released last, after its listener is removed.
     */
    override fun onDestroy() {
        playbackPrefs.unregisterOnSharedPreferenceChangeListener(playbackListener)
        super.onDestroy()
        if (!handingOffToVideoPlayer) {
            LibraryFragment.currentPosition = 0
            App.showMediaViewerThumbnailStrip = false
        }
        exoPlayer.removeListener(this)
        exoPlayer.release()
    }

    /**
     * The chrome updates run on every call, even when the page view is not laid out yet. The rest
     * is skipped when the same page is already playing.
     */
    private fun playCurrentVideo(position: Int) {
        val media = adapter.getMedia(position) ?: return
        mediaSelected = media
        setFavoriteIcon()
        updateMediaTitle()
        updateThumbnailStripSelection(position)
        updateMediaChromeVisibility()
        updateViewerSelectionControl()
        if (position == currentPlayPosition && exoPlayer.isPlaying) return
        currentAdapterPosition = position
        // Returns when the page view is not available yet. onPageAttached calls back in once it
        // is.
        val itemView = binding.recyclerView.layoutManager?.findViewByPosition(position)
            ?: return

        val galleryPagerBinding = CardGalleryPagerBinding.bind(itemView)
        currentGalleryPagerBinding = galleryPagerBinding

        // Kept in the companion, so the value is shared across viewer instances and outlives this
        // one.
        currentPlayPosition = position

        if (!::mediaSelected.isInitialized) return
        // Video pages leave this activity for the video player. Photo pages get tap navigation.
        if (mediaSelected.isVideo) {
            exoPlayer.pause()
            openVideoPlayer(position)
        } else {
            setupPhotoTapNavigation(galleryPagerBinding)
            exoPlayer.pause()
        }
    }

    /**
     * The touch listener only records where the finger went down and returns false, so zoom and
     * click handling still receive the event.
     */
    private fun setupPhotoTapNavigation(galleryPagerBinding: CardGalleryPagerBinding) {
        val zoomableImageView = galleryPagerBinding.thumbnail
        zoomableImageView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                lastPhotoTapX = event.x
            }
            false
        }
        var pendingTapNavigation: Runnable? = null
        zoomableImageView.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // A second tap within 300 ms resets the zoom instead of navigating
            if (now - lastPhotoTapTime < 300L) {
                lastPhotoTapTime = 0
                zoomableImageView.removeCallbacks(pendingTapNavigation)
                pendingTapNavigation = null
                zoomableImageView.engine.zoomTo(1f, true)
            } else {
                lastPhotoTapTime = now
                val direction = if (
                    lastPhotoTapX < zoomableImageView.width / 2f
                ) -1 else 1
                pendingTapNavigation = Runnable { navigateFromTap(direction) }
                zoomableImageView.postDelayed(pendingTapNavigation, 300L)
            }
        }
    }

    private fun navigateFromTap(direction: Int) {
        navigateByDirection(direction)
    }

    /**
     * Publishes the list and the adapter position through statics and marks the position as an
     * adapter position. VideoPlayerActivity, and any viewer reopened from it, can then read both.
     * The flag keeps onDestroy from resetting them.
     */
    private fun openVideoPlayer(position: Int) {
        handingOffToVideoPlayer = true
        App.mediaItems = viewerMediaItems
        LibraryFragment.currentPosition = position
        startActivity(
            Intent(this, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_POSITION_IS_ADAPTER, true)
        )
        finish()
    }

    /**
     * A confirmed single tap toggles the chrome, and a double tap toggles playback. The listener
     * consumes every event, and the same listener goes on the page's player area and the shared
     * PlayerView.
     */
    private fun setupVideoTapGestures(galleryPagerBinding: CardGalleryPagerBinding) {
        val gestureDetector = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    toggleMediaChrome()
                    return true
                }

                override fun onDoubleTap(e: MotionEvent): Boolean {
                    toggleVideoPlayback(galleryPagerBinding)
                    return true
                }
            },
        )
        val touchListener = View.OnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        galleryPagerBinding.mediaPlayer.apply {
            isClickable = true
            setOnClickListener(null)
            setOnTouchListener(touchListener)
        }
        playerView.setOnTouchListener(touchListener)
    }

    /**
     * Whether the toolbars are shown. Taps toggle it, and it persists across page changes.
     */
    private var mediaChromeVisible = true

    private fun toggleMediaChrome() {
        mediaChromeVisible = !mediaChromeVisible
        updateMediaChromeVisibility()
        updateVideoControlsVisibility()
    }

    /**
     * The edit icon follows the media type. Menu and restore stay hidden in the top toolbar, while
     * bottom restore stays visible. Edit and split-screen are hidden for recycle-bin media. The
     * bottom toolbar needs a selected media, and legacy transport controls appear only for videos.
     */
    private fun updateMediaChromeVisibility() {
        val isVideo = ::mediaSelected.isInitialized && mediaSelected.isVideo
        binding.btnEdit.setImageResource(
            if (isVideo) R.drawable.ic_edit_video else R.drawable.ic_edit_photo
        )
        binding.btnEdit.contentDescription = getString(
            if (isVideo) R.string.selection_edit_video else R.string.selection_edit_photo
        )
        binding.topToolbar.setControlVisibility(binding.btnMenu, View.GONE)
        val inRecycleBin = ::mediaSelected.isInitialized &&
            RecycleBinUtil.isRecycleBinMedia(mediaSelected)
        binding.topToolbar.setControlVisibility(
            binding.btnRestore,
            View.GONE,
        )
        binding.btnRestoreBottom.visibility = View.VISIBLE
        (binding.btnEdit.parent as View).visibility =
            if (inRecycleBin) View.GONE else View.VISIBLE
        val hasMedia = ::mediaSelected.isInitialized
        binding.topToolbar.visibility = if (mediaChromeVisible) {
            View.VISIBLE
        } else View.GONE
        binding.bottomToolbar.visibility =
            if (mediaChromeVisible && hasMedia) View.VISIBLE else View.GONE
        binding.legacyPlaybackControls.visibility =
            if (
                mediaChromeVisible &&
                ::mediaSelected.isInitialized &&
                mediaSelected.isVideo
            ) View.VISIBLE else View.GONE
        binding.btnSplitScreen.visibility =
            if (mediaChromeVisible && hasMedia && !inRecycleBin) View.VISIBLE else View.GONE
        // The toggle button is always hidden, yet its icon and background are still kept in step
        // with the chrome state.
        binding.btnToggleChrome.visibility = View.GONE
        binding.btnToggleChrome.setImageResource(
            if (mediaChromeVisible) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up
        )
        binding.btnToggleChrome.setBackgroundResource(
            if (mediaChromeVisible) R.color.bg_media_toolbar else android.R.color.transparent
        )
    }

    /**
     * Shows the current page's video controls only when the chrome is visible and the media is a
     * video.
     */
    private fun updateVideoControlsVisibility() {
        currentGalleryPagerBinding?.layoutControlsVideo?.visibility =
            if (
                mediaChromeVisible &&
                ::mediaSelected.isInitialized &&
                mediaSelected.isVideo
            ) View.VISIBLE else View.GONE
    }

    /**
     * Entering multi-select adds the current media straight away.
     */
    private fun beginViewerMultiSelect() {
        App.viewerMultiSelectActive = true
        if (::mediaSelected.isInitialized) {
            App.viewerSelectedMediaIds.add(mediaSelected.id.toString())
        }
        updateViewerSelectionControl()
    }

    /**
     * Turns multi-select on if it was off, then flips the current media's membership, stored as
     * its id string.
     */
    private fun toggleCurrentMediaSelection() {
        App.viewerMultiSelectActive = true
        if (::mediaSelected.isInitialized) {
            val mediaId = mediaSelected.id.toString()
            if (mediaId in App.viewerSelectedMediaIds) {
                App.viewerSelectedMediaIds.remove(mediaId)
            } else {
                App.viewerSelectedMediaIds.add(mediaId)
            }
            updateViewerSelectionControl()
        }
    }

    private fun updateViewerSelectionControl() {
        val selectedCount = App.viewerSelectedMediaIds.size
        binding.moveSelectionCount.text = selectedCount.toString()
        binding.moveSelectionCount.visibility =
            if (App.viewerMultiSelectActive) View.VISIBLE else View.GONE
        // Move stays enabled outside multi-select. Inside it, move needs at least one selected
        // item. For example, active with 0 selected disables it, and active with 3 gives a label
        // suffix of "(3)" in favorites.
        binding.btnMove.isEnabled =
            !App.viewerMultiSelectActive || selectedCount > 0
        binding.btnMove.setImageResource(
            if (fromFavorites) R.drawable.ic_favorite_collections else R.drawable.ic_viewer_move
        )
        binding.btnMove.contentDescription = if (fromFavorites) {
            getString(R.string.move_to_collection) +
                if (App.viewerMultiSelectActive) " ($selectedCount)" else ""
        } else if (App.viewerMultiSelectActive) {
            getString(R.string.move_selected_count, selectedCount)
        } else {
            getString(R.string.move)
        }
        // The tooltip mirrors the content description just built.
        TooltipCompat.setTooltipText(binding.btnMove, binding.btnMove.contentDescription)
        val currentSelectable = ::mediaSelected.isInitialized
        val selectionActive = App.viewerMultiSelectActive && currentSelectable
        binding.topToolbar.setControlVisibility(
            binding.btnCancelSelection,
            if (selectionActive) View.VISIBLE else View.GONE,
        )
        binding.topToolbar.setControlVisibility(
            binding.btnMultiSelectCurrent,
            if (selectionActive) View.VISIBLE else View.GONE,
        )
        binding.btnMultiSelectCurrent.isChecked =
            ::mediaSelected.isInitialized &&
                mediaSelected.id.toString() in App.viewerSelectedMediaIds
    }

    /**
     * Hands off to VideoPlayerActivity exactly as openVideoPlayer does, but at the current
     * position and with the browser flag set.
     */
    private fun openAlbumsInSplitScreen() {
        handingOffToVideoPlayer = true
        App.mediaItems = viewerMediaItems
        LibraryFragment.currentPosition = currentAdapterPosition
        startActivity(
            Intent(this, VideoPlayerActivity::class.java)
                .putExtra(EXTRA_POSITION_IS_ADAPTER, true)
                .putExtra("viewer.openBrowser", true),
        )
        finish()
    }

    /**
     * The strip is indexed by media index, not adapter position. It scrolls only while expanded,
     * but the selection is always kept.
     */
    private fun updateThumbnailStripSelection(position: Int) {
        if (!thumbnailStripAvailable) return
        val mediaIndex = adapter.getMediaIndex(position)
        thumbnailStrip.setSelectedPosition(mediaIndex)
        if (thumbnailStripVisible) thumbnailStrip.scrollToPosition(mediaIndex)
    }

    private fun toggleThumbnailStrip() {
        if (!thumbnailStripAvailable) return
        thumbnailStripVisible = !thumbnailStripVisible
        updateThumbnailStripVisibility()
    }

    /**
     * When collapsed, the sidebar shrinks to the header width but stays visible, so the header can
     * expand it again.
     */
    private fun updateThumbnailStripVisibility() {
        val visible = thumbnailStripAvailable && thumbnailStripVisible
        binding.thumbnailSidebar.sizeTo(
            if (visible) thumbnailWidths.first else thumbnailWidths.second,
            visible,
        )
        binding.thumbnailSidebar.visibility =
            if (thumbnailStripAvailable) View.VISIBLE else View.GONE
        binding.thumbnailStripHeader.render(visible)
        binding.thumbnailStripHeader.visibility = binding.thumbnailSidebar.visibility
        binding.thumbnailStripHeader.setBackgroundResource(
            if (visible) R.color.bg_media_toolbar else android.R.color.transparent,
        )
        thumbnailStrip.visibility = if (visible) View.VISIBLE else View.GONE
        // The old START_OF rule is removed first so repeated calls do not pile up rules. The pager
        // and top toolbar end at the sidebar only while it is expanded. Reassigning the params
        // requests a new layout.
        listOf<ViewGroup>(binding.recyclerView, binding.topToolbar).forEach { view ->
            val params = view.layoutParams as RelativeLayout.LayoutParams
            params.removeRule(RelativeLayout.START_OF)
            if (visible) params.addRule(RelativeLayout.START_OF, R.id.thumbnailSidebar)
            view.layoutParams = params
        }
    }

    /**
     * The title falls back from nameRaw to a non-blank name, then to a non-blank mime type. The
     * subtitle is the folder path, or else the folder name, or else "unknown", followed by three
     * spaces and the formatted size.
     */
    private fun updateMediaTitle() {
        if (!::mediaSelected.isInitialized) return
        binding.layoutMediaTitle.bind(
            mediaSelected.nameRaw
                ?: mediaSelected.name.takeIf { it.isNotBlank() }
                ?: mediaSelected.mimeType?.takeIf { it.isNotBlank() },
            "${mediaSelected.folderPath ?: mediaSelected.folderName ?: getString(R.string.unknown)}   ${mediaSelected.size.getSize(this)}",
        )
    }

    /**
     * Recycle-bin media never shows as favorite. Its undo image is set after showFavorite so that
     * it wins.
     */
    private fun setFavoriteIcon() {
        if (!::mediaSelected.isInitialized) return
        val inRecycleBin = RecycleBinUtil.isRecycleBinMedia(mediaSelected)
        binding.btnRestoreBottom.showFavorite(
            !inRecycleBin && favoritesKeys.contains(mediaSelected.id),
            R.drawable.ic_viewer_favorite,
        )
        if (inRecycleBin) binding.btnRestoreBottom.setImageResource(R.drawable.ic_undo)
        binding.btnRestoreBottom.contentDescription =
            getString(if (inRecycleBin) R.string.restore else R.string.favorites)
    }

    /**
     * A view may have only one parent, so playerView is removed from its old parent first. It is
     * then inserted at index 0, beneath the page's other children.
     */
    private fun dettachParentView(rootView: ViewGroup) {
        playerView.parent?.let {
            (it as ViewGroup).removeView(playerView)
        }
        rootView.addView(playerView, 0)
    }

    /**
     * Media without a uri is skipped. A mime type is set only when MediaTypeSupport can derive one
     * from the mime type or raw name. Playback starts from 0 and begins on its own once prepared,
     * because playWhenReady is true.
     */
    private fun playVideo() {
        if (!::mediaSelected.isInitialized) return
        mediaSelected.uri?.let {
            exoPlayer.setMediaItem(
                MediaItem.Builder().setUri(it).apply {
                    MediaTypeSupport.playbackMimeType(mediaSelected.mimeType, mediaSelected.nameRaw)
                        ?.let { mimeType -> setMimeType(mimeType) }
                }.build(),
            )
            exoPlayer.playWhenReady = true
            exoPlayer.seekTo(0, 0)
            exoPlayer.prepare()
        }
    }

    /**
     * Wallpaper is offered for images only. Details and multi-select need or add the current
     * media.
     */
    override fun onMediaMenuBtnClicked(mediaMenuAction: MediaOffCanvas.MediaMenuAction) {
        when (mediaMenuAction) {
            MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER -> {
                if (::mediaSelected.isInitialized && !mediaSelected.isVideo) {
                    SetWallpaperImageBottomSheet(this).show(
                        supportFragmentManager, "wallaper"
                    )
                }
            }

            MediaOffCanvas.MediaMenuAction.DETAILS -> {
                if (::mediaSelected.isInitialized) {
                    startActivity(
                        Intent(this, DetailsMediaActivity::class.java).apply {
                            putExtra("MediaKey", mediaSelected)
                        },
                    )
                }
            }

            MediaOffCanvas.MediaMenuAction.MULTI_SELECT -> beginViewerMultiSelect()
        }
    }

    /**
     * Holds the screen chosen in the wallpaper sheet until the crop result arrives.
     */
    private var typeScreen: SetWallpaperImageBottomSheet.TypeScreen? = null

    /**
     * Remembers the chosen screen, then crops the current image before setting it.
     */
    override fun onSetWallpaperBtnClicked(typeScreen: SetWallpaperImageBottomSheet.TypeScreen) {
        if (::mediaSelected.isInitialized) {
            this.typeScreen = typeScreen
            requestCropImage.launch(this.getCropIntent(mediaSelected.uri!!, true))
        }
    }

    /**
     * Lets the pager lay out and scroll again once zooming or panning stops.
     */
    override fun onIdle(engine: ZoomEngine) {
        binding.recyclerView.suppressLayout(false)
    }

    /**
     * While the zoomed image is panned past its left edge, pager layout and scrolling are
     * suppressed so a pan does not also turn the page.
     */
    override fun onUpdate(engine: ZoomEngine, matrix: Matrix) {
        if (engine.panX < 0) {
            binding.recyclerView.suppressLayout(true)
        }
    }

    /**
     * Only recycle-bin media is restored. Both restore buttons are disabled so a repeat tap cannot
     * start a second attempt, and the attempt runs on the IO dispatcher.
     */
    private fun restoreCurrentMedia() {
        val media = currentMedia()?.takeIf(RecycleBinUtil::isRecycleBinMedia) ?: return
        lifecycleScope.launch {
            binding.btnRestore.isEnabled = false
            binding.btnRestoreBottom.isEnabled = false
            val result = withContext(Dispatchers.IO) { RestoreMediaAttempt(this@GalleryPagerActivity, media).run() }
            // A failed Result counts as not restored. Its exception message is shown, or "unknown"
            // when there is none.
            val restored = result.getOrDefault(false)
            if (restored) {
                DuplicateScanCompletion.success(getString(R.string.restored))
            } else {
                showMessage(result.exceptionOrNull()?.message ?: getString(R.string.unknown))
            }
            // On success the media leaves the library list, the change is reconciled, and the
            // viewer closes. On failure the buttons are re-enabled.
            if (restored) {
                (application as App).libraryViewModel.removeMediaItems(listOf(media))
                (application as App).libraryViewModel.reconcileMediaChanges(listOf(media))
                finish()
            } else {
                binding.btnRestore.isEnabled = true
                binding.btnRestoreBottom.isEnabled = true
            }
        }
    }

    private fun currentMedia(): MediaItemObj? =
        if (::mediaSelected.isInitialized) mediaSelected else null

    /**
     * The lambdas look up the page holder each time they run, so they act on whichever page is
     * current when called. Zoom reads as 1 when no holder is bound.
     */
    override fun viewerControls(): ViewerControlsSheet.Controls {
        // View holder of the page currently shown in the pager
        fun holder() = binding.recyclerView
            .findViewHolderForAdapterPosition(currentAdapterPosition) as? GalleryPagerViewHolder
        return ViewerControlsSheet.Controls(
            currentMedia()?.isVideo == true,
            { holder()?.viewerZoom() ?: 1f },
            { holder()?.setViewerZoom(it) },
            { ViewerPlaybackSettings.muted(this) },
            { ViewerPlaybackSettings.toggleMute(this) },
            { binding.btnPlaybackMode.performClick() },
        )
    }

    /**
     * Returns null when no media is selected yet.
     */
    override fun quickTapSource() = currentMedia()?.uri

    /**
     * Sheet actions reuse the button handlers. Favorite toggles directly, restore goes through the
     * dual-purpose bottom button, and unknown ids are ignored.
     */
    override fun onViewerAction(id: Int) {
        when (id) {
            R.id.btnShare -> binding.btnShare.performClick()
            R.id.btnCopy -> binding.btnCopy.performClick()
            R.id.btnDetails -> binding.btnDetails.performClick()
            R.id.btnMultiSelect -> binding.btnMultiSelect.performClick()
            R.id.btnSetAsWallpaper -> onMediaMenuBtnClicked(MediaOffCanvas.MediaMenuAction.SET_AS_WALLPAPER)
            R.id.btnFavorite -> currentMedia()?.let(favoritesViewModel::toggleFavorite)
            R.id.btnRestore -> binding.btnRestoreBottom.performClick()
            R.id.btnMove -> moveViewerFiles()
            R.id.btnEdit -> binding.btnEdit.performClick()
            R.id.actionRename -> ViewerFavoritesActions.rename(this, selectedForMove())
            R.id.btnDelete -> binding.btnDelete.performClick()
            else -> Unit
        }
    }

    companion object {
        /**
         * Starts at -1, which no adapter position equals. Being static, it outlives any one
         * viewer.
         */
        var currentPlayPosition = -1
        /**
         * Intent extra flag meaning LibraryFragment.currentPosition holds an adapter position
         * rather than a media index.
         */
        const val EXTRA_POSITION_IS_ADAPTER = "ExtraPositionIsAdapter"
        /**
         * Wheel deltas below this are passed on instead of turning the page.
         */
        private const val MOUSE_WHEEL_MIN_DELTA = 0.01f
        /**
         * Minimum gap between two wheel-driven page changes.
         */
        private const val MOUSE_WHEEL_NAVIGATION_INTERVAL_MS = 180L
    }

}
