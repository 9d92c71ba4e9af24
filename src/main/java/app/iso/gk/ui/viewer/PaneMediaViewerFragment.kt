/*
 * Runs the split viewer's second pane as a self-contained viewer over the shared ViewerPaneState.
 * The activity-scoped state holds the item list, the position, the mute override and the playback
 * position saved at pause, so the pane can rebuild its view and pick up where it left off. show()
 * is the single redraw path: navigation, removals and view creation all update the state and then
 * call it. Buttons act on the current item through the favourites, delete, move and restore
 * helpers, and their results flow back through removeItems. Mouse and touch helpers are public so
 * the host can forward events to this pane.
 */
package app.iso.gk.ui.viewer

import android.content.Intent
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.fragment.findNavController
import app.iso.gk.R
import app.iso.gk.databinding.ActivityVideoPlayerBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MovePickerActivity
import app.iso.gk.ui.offcanvas.ViewerActionsSheet
import app.iso.gk.ui.offcanvas.ViewerControlsSheet
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DeleteNotificationHelper
import app.iso.gk.utils.MediaTypeSupport
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SelectionActions
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.ViewerLoopNavigation
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.utils.getSize
import app.iso.gk.utils.shareMedia
import app.iso.gk.utils.showPermanentMediaDeleteDialog
import app.iso.gk.viewmodel.DeleteMediaViewModel
import app.iso.gk.viewmodel.FavoritesViewModel
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The right pane of the split viewer: shows [ViewerPaneState.rightItems] at
 * [ViewerPaneState.rightPosition] with the viewer's own layout, its own player and mute state,
 * and the viewer's actions and controls sheets (their host lookup asks this pane first).
 */
class PaneMediaViewerFragment : Fragment(), Player.Listener, ViewerActionsSheet.Host, ViewerControlsSheet.Host {
    /**
     * Activity-scoped, so it outlives this fragment's view and is shared with the host. The delete
     * view model is scoped to this fragment alone.
     */
    private val state: ViewerPaneState by activityViewModels()
    private val favoritesViewModel: FavoritesViewModel by activityViewModels()
    private val deleteMediaViewModel: DeleteMediaViewModel by viewModels()
    var ui: ActivityVideoPlayerBinding? = null
        private set
    private var player: ExoPlayer? = null
    /**
     * Null when the list is empty or the position is out of range; most handlers then return
     * without acting.
     */
    private val current: MediaItemObj? get() = state.rightItems.getOrNull(state.rightPosition)

    private val movePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Whatever the move picker returns is handed to MoveResultRemoval, run in the fragment's
        // lifecycle scope.
        lifecycleScope.launch { MoveResultRemoval(it, this@PaneMediaViewerFragment)() }
    }
    private val deleteForResult = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The system delete prompt was accepted, so the pending media is deleted with a 0-of-1
        // progress notification; any other result reports cancellation.
        if (it.resultCode == android.app.Activity.RESULT_OK) {
            DeleteNotificationHelper.showProgress(requireContext(), 0, 1, true)
            deleteMediaViewModel.deletePendingMedia()
        } else DeleteNotificationHelper.showCanceled(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        val b = ActivityVideoPlayerBinding.inflate(inflater, container, false)
        b.installMediaLayers()
        b.bottomToolbar.install(0, false)
        b.topToolbar.install(b.layoutMediaTitle)
        b.centerPlaybackControls.installTransport(false)
        ui = b
        return b.root
    }

    override fun onViewCreated(view: View, saved: Bundle?) {
        val b = ui ?: return
        b.thumbnailSidebar.visibility = View.GONE
        b.thumbnailStripHeader.visibility = View.GONE
        b.playbackOptions.visibility = View.GONE
        b.videoControlsToolbar.visibility = View.GONE
        // Each view gets its own player, which loops one item; the listener feeds
        // onIsPlayingChanged.
        val exo = DecoderResources.createPlayer(requireContext()).apply {
            repeatMode = Player.REPEAT_MODE_ONE
            addListener(this@PaneMediaViewerFragment)
        }
        player = exo
        b.playerView.player = exo
        b.playerView.useController = false
        b.btnFinish.setOnClickListener { findNavController().popBackStack() }
        b.btnVideoPlayPause.setOnClickListener { if (exo.isPlaying) exo.pause() else exo.play() }
        b.btnMute.setOnClickListener {
            // Flips the pane's stored mute setting and mirrors it into state.rightMuted, which
            // applyVolume reads before the stored setting.
            val muted = !ViewerPlaybackSettings.paneMuted(requireContext(), true)
            ViewerPlaybackSettings.setPaneMuted(requireContext(), true, muted)
            state.rightMuted = muted
            applyVolume()
        }
        b.touchZoneLeft.setOnClickListener { navigate(-1) }
        b.touchZoneRight.setOnClickListener { navigate(1) }
        // A centre tap pauses a playing video, starts a video that is paused, and does nothing on
        // a photo.
        b.touchZoneCenter.setOnClickListener { if (exo.isPlaying) exo.pause() else if (current?.isVideo == true) exo.play() }
        b.btnShare.setOnClickListener { current?.let { requireActivity().shareMedia(it) } }
        b.btnExtractText.setOnClickListener {
            val uri = current?.uri ?: return@setOnClickListener
            // Disabled so a second tap cannot start another extraction while one is running.
            b.btnExtractText.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch { ExtractTextAction(this@PaneMediaViewerFragment, uri)() }
        }
        b.btnMove.setOnClickListener { pickDestination(false) }
        b.btnCopy.setOnClickListener { pickDestination(true) }
        // Favorite, Edit, Details and Delete act on the pane's item as the main viewer's buttons do on its own.
        b.btnFavorite.setOnClickListener { current?.let(favoritesViewModel::toggleFavorite) }
        favoritesViewModel.favorites.observe(viewLifecycleOwner) { updateFavorite() }
        b.btnEdit.setOnClickListener { current?.let { SelectionActions.editOrMerge(requireActivity(), listOf(it)) } }
        b.btnDetails.setOnClickListener { SelectionActions.details(this, listOfNotNull(current)) }
        b.btnDelete.setOnClickListener {
            val item = current ?: return@setOnClickListener
            // Items already in the recycle bin must pass the permanent-delete dialog before
            // deletion starts; other items are deleted at once.
            val start = { DeleteNotificationHelper.showProgress(requireContext(), 0, 1, true); deleteMediaViewModel.deleteMedia(item) }
            if (RecycleBinUtil.isRecycleBinMedia(item)) requireActivity().showPermanentMediaDeleteDialog(item, viewLifecycleOwner) { start() } else start()
        }
        // When deletion needs user consent, the view model emits an IntentSender, which is
        // launched here and answered in deleteForResult.
        deleteMediaViewModel.permissionForDeleteMedia.observe(viewLifecycleOwner) { sender ->
            if (sender != null) deleteForResult.launch(IntentSenderRequest.Builder(sender).build())
        }
        deleteMediaViewModel.mediaDeleted.observe(viewLifecycleOwner) { if (!it) DeleteNotificationHelper.showCanceled(requireContext()) }
        // A finished delete drops that id from the pane, which may move to another item or close
        // the pane.
        deleteMediaViewModel.mediaItemDeleted.observe(viewLifecycleOwner) { deleted ->
            if (deleted == null) return@observe
            DeleteNotificationHelper.showComplete(requireContext(), 1)
            removeItems(setOf(deleted.id))
        }
        b.btnRestoreMedia.setOnClickListener {
            val item = current?.takeIf(RecycleBinUtil::isRecycleBinMedia) ?: return@setOnClickListener
            viewLifecycleOwner.lifecycleScope.launch {
                // The restore runs on the IO dispatcher; a failed result counts as not restored,
                // and the item then stays.
                val restored = withContext(Dispatchers.IO) { RestoreItemResult(this@PaneMediaViewerFragment, item)() }
                if (restored.getOrDefault(false)) removeItems(setOf(item.id))
            }
        }
        b.btnMoreActions.setOnClickListener {
            val item = current ?: return@setOnClickListener
            ViewerActionsSheet.show(childFragmentManager, item.isVideo, recycled = RecycleBinUtil.isRecycleBinMedia(item), onAction = ::onViewerAction)
        }
        // Resumes at the position and play state onPause saved in the shared state.
        show(state.rightPlaybackMs, state.rightWasPlaying)
    }

    /** A sheet's action runs through this pane's button of the same id; Rename, which has no button, renames the pane's item. */
    override fun onViewerAction(id: Int) {
        val b = ui ?: return
        if (id == R.id.actionRename) return ViewerFavoritesActions.rename(requireActivity(), listOfNotNull(current))
        // The sheet's restore id maps to this pane's restore button. The lookup tries the bottom
        // toolbar first and then the whole layout, and does nothing when neither has the id.
        val target = if (id == R.id.btnRestore) R.id.btnRestoreMedia else id
        (b.bottomToolbar.findActionView(target) ?: b.root.findViewById<View>(target))?.performClick()
    }

    /**
     * Zoom reads 1 when there is no view, and the mute toggle clicks the mute button so the stored
     * and shown mute state stay in step.
     */
    override fun viewerControls() = ViewerControlsSheet.Controls(
        current?.isVideo == true,
        { ui?.photoView?.engine?.zoom ?: 1f },
        PaneMediaViewerFragmentZoomSetter(this),
        { state.rightMuted ?: ViewerPlaybackSettings.paneMuted(requireContext(), true) },
        { ui?.btnMute?.performClick() },
    )

    private fun pickDestination(copy: Boolean) {
        val item = current ?: return
        // The single item is placed in App.pendingMoveItems before the picker opens; the three
        // extras set the picker's mode, with the copy flag choosing copy over move.
        App.pendingMoveItems = listOf(item)
        movePicker.launch(
            Intent(requireContext(), MovePickerActivity::class.java)
                .putExtra("app.iso.gk.START_MOVE_MODE", true)
                .putExtra("app.iso.gk.MOVE_PICKER", true)
                .putExtra("app.iso.gk.COPY_MODE", copy),
        )
    }

    private fun updateFavorite() {
        val item = current ?: return
        // An item counts as a favourite when any favourite has its id; an empty favourites value
        // shows it as not one.
        ui?.btnFavorite?.showFavorite(favoritesViewModel.favorites.value.orEmpty().any { it.id == item.id }, R.drawable.ic_viewer_favorite)
    }

    private fun applyVolume() {
        // The pane's override wins when set; otherwise the stored pane setting decides. Unmuted
        // volume comes from the viewer settings.
        val muted = state.rightMuted ?: ViewerPlaybackSettings.paneMuted(requireContext(), true)
        player?.volume = if (muted) 0f else ViewerPlaybackSettings.volume(requireContext())
        ui?.btnMute?.bindMute(muted)
    }

    /**
     * The defaults start a newly shown item from its beginning and play it; only view creation
     * passes a saved position and play state.
     */
    private fun show(startMs: Long = 0L, play: Boolean = true) {
        val b = ui ?: return
        val item = current ?: return
        val exo = player ?: return
        b.layoutMediaTitle.bind(item.nameRaw ?: item.name, item.size.getSize(requireContext()))
        // Each new item starts unzoomed, without animation.
        b.photoView.engine.zoomTo(1f, false)
        b.btnRestoreMedia.visibility = if (RecycleBinUtil.isRecycleBinMedia(item)) View.VISIBLE else View.GONE
        b.btnExtractText.visibility = if (item.isVideo) View.GONE else View.VISIBLE
        updateFavorite()
        b.centerPlaybackControls.visibility = if (item.isVideo) View.VISIBLE else View.GONE
        if (item.isVideo && item.uri != null) {
            b.photoView.visibility = View.GONE
            b.playerView.visibility = View.VISIBLE
            // startMs sets the start position. A MIME type hint is attached only when the type
            // support helper finds one for the type and name.
            exo.setMediaItem(MediaItem.Builder().setUri(item.uri).apply {
                MediaTypeSupport.playbackMimeType(item.mimeType, item.nameRaw)?.let(::setMimeType)
            }.build(), startMs)
            exo.playWhenReady = play
            exo.prepare()
        } else {
            // Stopping the player keeps a previous video from playing on behind a photo.
            exo.stop()
            b.playerView.visibility = View.GONE
            b.photoView.visibility = View.VISIBLE
            Glide.with(this).load(item.uri).into(b.photoView)
        }
        applyVolume()
    }

    private fun navigate(direction: Int) {
        // A null position from the loop helper means no move. An unchanged position skips a reload
        // of the same item.
        val target = ViewerLoopNavigation.position(state.rightPosition + direction, state.rightItems.size) ?: return
        if (target == state.rightPosition) return
        state.rightPosition = target
        show()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        ui?.btnVideoPlayPause?.bindPlayback(isPlaying)
    }

    /** Drops moved or restored items; an emptied pane goes back to its browser. */
    fun removeItems(ids: Set<Long>) {
        val shownId = current?.id
        val remaining = state.rightItems.filter { it.id !in ids }
        if (remaining.isEmpty()) {
            state.rightItems = remaining
            // isAdded avoids navigating from a fragment that has already been detached.
            if (isAdded) findNavController().popBackStack()
            return
        }
        val kept = remaining.indexOfFirst { it.id == shownId }
        // Example: showing C in [A, B, C] and removing B gives [A, C], and C stays shown at index
        // 1. Removing C itself instead gives index 2, clamped to 1, so B is shown.
        state.rightPosition = if (kept >= 0) kept else state.rightPosition.coerceAtMost(remaining.lastIndex)
        state.rightItems = remaining
        show()
    }

    fun setZoom(zoom: Float) {
        ui?.photoView?.engine?.zoomTo(zoom, true)
    }

    /** Any touch on the pane's controls brings its chrome back. */
    fun onControlsInteraction(event: MotionEvent) {
        // Only the first touch of a gesture brings back the chrome, not each move event.
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return
        ui?.let {
            it.topToolbar.visibility = View.VISIBLE
            it.bottomToolbar.visibility = View.VISIBLE
        }
    }

    /** Ctrl + wheel zooms the photo in this pane. */
    fun handleMouseZoom(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_SCROLL || event.metaState and KeyEvent.META_CTRL_ON == 0) return false
        val engine = ui?.photoView?.engine ?: return false
        val delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        // Each notch scales by 1.25 or 0.8, clamped to the range 1 to 8; for example, 2.0 becomes
        // 2.5 on an upward scroll and 1.6 on a downward one.
        engine.zoomTo((engine.zoom * if (delta > 0) 1.25f else 0.8f).coerceIn(1f, 8f), true)
        return true
    }

    /** A plain wheel turn over the pane moves to the next or previous media. */
    fun handleMouseWheel(event: MotionEvent): Boolean {
        // Touch scrolls and non-pointer sources are left to the normal handlers.
        if (event.actionMasked != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) return false
        // Ctrl + wheel belongs to handleMouseZoom, so it is not also treated as navigation.
        if (event.metaState and KeyEvent.META_CTRL_ON != 0) return false
        val delta = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
        if (delta == 0f) return false
        // Scrolling down (negative delta) goes to the next item and scrolling up to the previous
        // one.
        navigate(if (delta < 0) 1 else -1)
        return true
    }

    override fun onPause() {
        super.onPause()
        player?.let {
            // Saved into the activity-scoped state so show() can resume there after the view is
            // recreated.
            state.rightPlaybackMs = it.currentPosition
            state.rightWasPlaying = it.playWhenReady
            it.pause()
        }
    }

    override fun onDestroyView() {
        // The player belongs to this view, so it is released along with it, and the binding is
        // dropped.
        player?.release()
        player = null
        ui = null
        super.onDestroyView()
    }
}

private class PaneMediaViewerFragmentZoomSetter(
    private val fragment: PaneMediaViewerFragment,
) : (Float) -> Unit {
    /**
     * Passes each zoom value to the fragment unchanged.
     */
    override fun invoke(zoom: Float) {
        fragment.setZoom(zoom)
    }
}
