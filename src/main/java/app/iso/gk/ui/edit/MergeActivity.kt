/*
 * Lets the user build an ordered list of videos and photos, preview them as one looping ExoPlayer
 * playlist, and then render, save or GIF-export the joined result. The shared videoList backs the
 * adapter's list. mergeVideos records an undo snapshot, rebuilds the clipped preview playlist and
 * marks the composition dirty. renderComposition hands the clips to MergeVideoViewModel, whose
 * state and mergedVideoPath observers clear compositionDirty and then run any deferred work. A
 * save requested early sets pendingSaveWhenReady, and a whole-timeline tool sets pendingWholeTool;
 * both wait until a render has finished with no edits since.
 */
package app.iso.gk.ui.edit

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.iso.gk.R
import app.iso.gk.adapter.VideoAdapter
import app.iso.gk.adapter.VideoItem
import app.iso.gk.databinding.ActivityMergeBinding
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.showSharedChoiceDialog
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.DuplicateScanCompletion
import app.iso.gk.utils.EditorBackgroundWork
import app.iso.gk.utils.FFmpegProcessState
import app.iso.gk.utils.FileUtil
import app.iso.gk.utils.PlaybackControlsPrefs
import app.iso.gk.utils.ViewerVideoScrub
import app.iso.gk.utils.showProgress
import app.iso.gk.viewmodel.MergeVideoInput
import app.iso.gk.viewmodel.MergeVideoViewModel
import app.iso.gk.viewmodel.SaveVideoViewModel
import app.obvoto.shared.editor.EditorHistory
import app.obvoto.shared.editor.MergePreviewButton
import app.obvoto.shared.editor.MergeTimelineClip
import app.obvoto.shared.screens.MediaEditorHeader
import app.obvoto.shared.screens.MediaEditorHeaderTextAction
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MergeActivity : ThemedActivity() {

    private var quickTrimWasPlaying = false
    /**
     * Built on first access. REPEAT_MODE_ONE loops the single video shown at start; mergeVideos
     * switches the player to REPEAT_MODE_ALL for the clip playlist.
     */
    private val exoPlayer: ExoPlayer by lazy {
        DecoderResources.createPlayer(this).apply {
            repeatMode = Player.REPEAT_MODE_ONE
        }
    }
    private val binding: ActivityMergeBinding by lazy { ActivityMergeBinding.inflate(layoutInflater) }

    /**
     * Path from the "MediaKey" extra; when present it becomes the first clip and the default video
     * path in the view model.
     */
    private var videoRawPath: String?  = null
    /**
     * Passed as the name to both the gallery save and GIF export.
     */
    private var videoRawName: String? = null
    private val saveLocation = EditorSaveLocation(this)
    /**
     * Compose state, so the header's action label switches between done and save as soon as the
     * GIF tool sets it.
     */
    private var exportGif by mutableStateOf(false)
    /**
     * True from ON_START until PROCESSED or ERROR. While it is set, the picker and collage are
     * blocked and save requests are deferred.
     */
    private var isMergeProcessing = false
    private var musicVisible = true
    /**
     * Save request waiting for a finished render; only savePendingMergeIfReady consumes it, and
     * ERROR drops it.
     */
    private var pendingSaveWhenReady = false
    /**
     * Tool id waiting for a fresh whole-video render before the editor opens; 0 means none
     * pending.
     */
    private var pendingWholeTool = 0
    /**
     * Set only while a snapshot is being restored, so the mergeVideos call inside restoreHistory
     * does not record a new history entry.
     */
    private var restoringMerge = false
    private val mergeVideoViewModel: MergeVideoViewModel by viewModels()
    private val saveVideoViewModel: SaveVideoViewModel by viewModels()
    private lateinit var backgroundWork: EditorBackgroundWork
    lateinit var adapter: VideoAdapter
    val videoList: MutableList<VideoItem> = ArrayList()
    /**
     * True when the player holds the clip playlist, so player item indices match list positions;
     * false while a single video (initial or rendered) is showing.
     */
    private var sequencePreview = false
    /**
     * True whenever the preview has changed since the last render; only a PROCESSED state clears
     * it.
     */
    private var compositionDirty = true

    // Source durations by clip path, filled off the main thread while the timeline segments are built.
    val sourceDurations = ConcurrentHashMap<String, Long>()
    /**
     * Latest segment-building job; it is cancelled before a new one starts and when the activity
     * is destroyed.
     */
    private var durationJob: Job? = null

    /**
     * Compose state read inside the preview buttons, so their icon and label follow the player's
     * playing state.
     */
    private var previewPlaying by mutableStateOf(false)
    private var previewMuted by mutableStateOf(false)

    private val history = EditorHistory<MergeSnapshot>()

    /**
    Audio Picker
     */
    private val pickAudioLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            // The picked document is copied to a temp file first; if the copy returns null,
            // nothing in the UI or view model changes.
            val audioPath = FileUtil.copyUriToTempFile(it, baseContext)
            if (audioPath != null) {
                mergeVideoViewModel.setCustomAudioPath(audioPath)
                binding.txtAddBackgroundMusic.text = FileUtil.getFileName(it, baseContext)
                binding.btnDeleteAudio.visibility = View.VISIBLE
                musicVisible = true
                // Re-merging records the new audio choice in history and marks the composition
                // dirty, so the next save renders with it.
                mergeVideos()
            }
        }
    }

    private val timelinePip =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                // The collage result replaces the whole list with one composed item, so all
                // earlier clips and their trims are gone.
                result.data?.getStringExtra("pip_result")?.let { composed ->
                    videoList.clear()
                    videoList.add(VideoItem(composed))
                    adapter.notifyDataSetChanged()
                    adapter.clearSelection()
                    compositionDirty = true
                    mergeVideos()
                }
            }
        }

    /**
     * -1 means no editor is open, -2 means the whole rendered video is being edited, and any other
     * value is a list position. It is kept in saved state so a result delivered after recreation
     * still reaches the right clip.
     */
    private var clipEditorIndex = -1
    /** Launches the clip editor and applies its result; index -2 means the whole merged video was edited. */
    private val clipEditor =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val index = clipEditorIndex
            // A whole-video edit replaces every clip with the single edited file and drops the
            // custom audio along with its music row.
            if (result.resultCode == RESULT_OK && index == -2) {
                result.data?.getStringExtra("merge_clip_result")?.let { clip ->
                    videoList.clear()
                    videoList.add(VideoItem(clip))
                    adapter.notifyDataSetChanged()
                    mergeVideoViewModel.setCustomAudioPath(null)
                    musicVisible = false
                    binding.layoutBackgroundAudio.visibility = View.GONE
                    adapter.clearSelection()
                    mergeVideos()
                }
            } else if (result.resultCode == RESULT_OK &&
                index in videoList.indices
            ) {
                // A delete request is honoured only while more than one clip exists, so the list
                // never becomes empty from here.
                if (result.data?.getBooleanExtra("merge_clip_delete", false) == true) {
                    if (videoList.size > 1) {
                        adapter.removeVideoAt(index)
                    }
                } else {
                    // The edited file replaces the clip in place with a VideoItem built from only
                    // the returned path.
                    result.data?.getStringExtra("merge_clip_result")?.let { clip ->
                        videoList[index] = VideoItem(clip)
                        adapter.notifyItemChanged(index)
                    }
                }
                // Any accepted clip result invalidates the last render and rebuilds the sequence
                // preview.
                compositionDirty = true
                adapter.clearSelection()
                mergeVideos()
            }
            // A cancelled whole-video edit still re-merges. Opening it had switched the preview to
            // the single rendered file, and this brings back the clip playlist.
            if (result.resultCode != RESULT_OK && index == -2) {
                mergeVideos()
            }
            // Reset for every result, including cancels, so a stale index is never reused.
            clipEditorIndex = -1
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any launcher result is delivered, so the clipEditor callback sees the
        // index from before recreation.
        clipEditorIndex = savedInstanceState?.getInt("clipEditorIndex", -1) ?: -1
        enableEdgeToEdge()
        setContentView(binding.root)
        // The first three lambdas report whether the processing overlay is visible, its stage
        // text, and its progress. Progress is null while the bar is indeterminate.
        backgroundWork = EditorBackgroundWork(
            this,
            { binding.layoutProcessing.root.visibility == View.VISIBLE },
            { binding.layoutProcessing.txtStage.text.toString() },
            {
                if (binding.layoutProcessing.progressExport.isIndeterminate) null
                else binding.layoutProcessing.progressExport.progress
            },
            {
                // This callback only requests a save when a render is in progress; otherwise it
                // does nothing.
                if (isMergeProcessing) pendingSaveWhenReady = true
            },
        )
        backgroundWork.addButton(binding.layoutProcessing.root)

        // Pads the root by the system bar insets, because edge-to-edge drawing is enabled just
        // above.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Clamped to 100 ms–60 s. For example, 50 becomes 100, 120000 becomes 60000, and a missing
        // extra gives 3000.
        mergeVideoViewModel.photoDurationMs =
            intent.getLongExtra("photo_frame_duration_ms", 3000L).coerceIn(100L, 60_000L)
        getExtras()
        setupPlayerView()
        setListeners()
        // Saved state wins over the intent. chooseToolScope also writes the flag into the intent,
        // so it survives either way.
        exportGif =
            savedInstanceState?.getBoolean(EXPORT_GIF) ?: intent.getBooleanExtra(EXPORT_GIF, false)
        setupEditorHeader()
        val initialPaths = getInitialMediaPaths()
        // The launch video plays alone before the playlist is built, which is why
        // onMediaItemTransition must check that the adapter exists.
        videoRawPath?.let { path ->
            videoList.add(VideoItem(path))
            mergeVideoViewModel.setDefaultVideoPath(path)
            playVideo(MediaItem.fromUri(path))
        }
        // Extra paths from MEDIA_PATHS_KEY are appended after the launch video, in the order
        // given.
        initialPaths.forEach { videoList.add(VideoItem(it)) }
        // The adapter must exist before mergeVideos, which reads adapter.videos.
        setupRecyclerView()
        enableDragDropVideo()
        if (videoList.isNotEmpty()) mergeVideos()
    }

    private fun setupRecyclerView() {
        // Tapping a row plays that clip. Insert opens the picker with type 0 at the row's
        // position. Delete is ignored when only one clip remains.
        adapter = VideoAdapter(
            videoList,
            ::playClip,
            { openEditorAlbums(0, it) },
            { position -> if (videoList.size > 1) { adapter.removeVideoAt(position); mergeVideos() } },
        )
        binding.recyclerView.adapter = adapter
    }
    private fun enableDragDropVideo() {
        // Shared by the callback's methods; it makes clearView re-merge once per drag instead of
        // once per swap.
        var hasDragged = false
        // Reorders clips by drag and re-merges once the drag ends.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            // Drag is allowed in all four directions; swipe flags are 0, so swipe-to-dismiss is
            // off.
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int = makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0,
            )

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                // NO_POSITION (-1) shows up while a holder is being rebound; such moves are
                // refused.
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                if (from < 0 || to < 0) return false
                // Each step swaps only neighbours. Dragging from 0 to 2 swaps 0↔1 and then 1↔2,
                // which leaves [B, C, A].
                Collections.swap(videoList, from, to)
                adapter.notifyItemMoved(from, to)
                hasDragged = true
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            // Runs when the dragged item is released; the merge happens here so the playlist is
            // rebuilt once, after the final order is set.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                if (hasDragged) {
                    hasDragged = false
                    mergeVideos()
                }
            }
        })
        itemTouchHelper.attachToRecyclerView(binding.recyclerView)
    }

    // Add-media buttons followed by the video tools, without the merge tool itself.
    private fun setListeners() {
        // Two add-media buttons, then the shared video tools minus the merge tool, which would be
        // redundant on this screen.
        binding.videoEditorTools.mountEditorTools(
            listOf(
                AndroidEditorTool(R.id.btnAddVideo, R.string.add_videos, R.drawable.ic_add_videos),
                AndroidEditorTool(R.id.btnAddPhoto, R.string.photos, R.drawable.ic_photos),
            ) + videoEditorTools.filterNot { it.id == R.id.btnMergeVideos },
        ) { id ->
            when (id) {
                R.id.btnAddPhoto -> openEditorAlbums(1)
                R.id.btnAddVideo -> openEditorAlbums(3)
                else -> {
                    // Tools need a target clip. With nothing selected, the clip the player is on
                    // is chosen, clamped to the list. Index 4 with 3 clips selects 2, and an empty
                    // list gives 0.
                    if (adapter.getSelectedIndex() < 0) {
                        adapter.selectIndex(
                            exoPlayer.currentMediaItemIndex.coerceIn(
                                0,
                                videoList.lastIndex.coerceAtLeast(0),
                            ),
                        )
                    }
                    chooseToolScope(id)
                }
            }
        }

        binding.layoutBackgroundAudio.setOnClickListener {
            // OpenDocument with an audio MIME filter; the result arrives in pickAudioLauncher.
            pickAudioLauncher.launch(arrayOf("audio/*"))
        }

        //MergeVideoViewModel Observers/Actions
        mergeVideoViewModel.progress.observe(backgroundWork) { progress ->
            binding.layoutProcessing.progressExport.setIndeterminate(false)
            // The observers are tied to backgroundWork's lifecycle instead of the activity's.
            binding.layoutProcessing.progressExport.setProgressCompat(progress.percent, true)
            binding.layoutProcessing.txtPercent.text = "${progress.percent}%"
            binding.layoutProcessing.txtStage.text = progress.stage
        }

        mergeVideoViewModel.state.observe(backgroundWork) { state ->
            when (state) {
                FFmpegProcessState.ON_START -> {
                    // Playback pauses while FFmpeg runs so the preview does not compete with the
                    // render.
                    isMergeProcessing = true
                    exoPlayer.pause()
                    binding.layoutProcessing.root.visibility = View.VISIBLE
                }

                FFmpegProcessState.PROCESSED -> {
                    isMergeProcessing = false
                    // The render now matches the clips, so saveMergedVideo and
                    // openPendingWholeEditor may use mergedVideoPath. The pending save is checked
                    // before the whole-video editor.
                    compositionDirty = false
                    binding.layoutProcessing.root.visibility = View.GONE
                    savePendingMergeIfReady()
                    openPendingWholeEditor()
                }

                FFmpegProcessState.ERROR -> {
                    // Both pending requests are dropped on failure, so a later unrelated render
                    // does not save or open an editor by itself.
                    pendingWholeTool = 0
                    backgroundWork.failure()
                    isMergeProcessing = false
                    pendingSaveWhenReady = false
                    binding.layoutProcessing.root.visibility = View.GONE

                    Toast.makeText(
                        this,
                        "Error processing...",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                else -> Unit
            }
        }

        mergeVideoViewModel.mergedVideoPath.observe(backgroundWork) { mergedPath ->
            mergedPath?.let {
                // Playing the result switches the preview to the single rendered file. The pending
                // handlers run here too, because the path may arrive after PROCESSED has already
                // run.
                playVideo(MediaItem.fromUri(it))
                savePendingMergeIfReady()
                openPendingWholeEditor()
            }
        }

        binding.btnDeleteAudio.setOnClickListener {
            // Clearing the audio re-merges so history records the change and the next save renders
            // without it.
            mergeVideoViewModel.setCustomAudioPath(null)
            musicVisible = false
            binding.layoutBackgroundAudio.visibility = View.GONE
            binding.btnDeleteAudio.visibility = View.GONE
            binding.txtAddBackgroundMusic.text = getString(R.string.music)
            mergeVideos()
        }

        //SaveVideoViewModel  Observers/Actions
        saveVideoViewModel.progress.observe(backgroundWork) { progress ->
            binding.layoutProcessing.showProgress(progress)
        }

        saveVideoViewModel.saveVideo.observe(backgroundWork) { success ->
            binding.layoutProcessing.root.visibility = View.GONE
            binding.layoutProcessing.root.visibility = View.GONE
            if (success) {
                backgroundWork.saved()
                (application as App).libraryViewModel.refreshMediaUris(listOf(saveVideoViewModel.savedUri))
                DuplicateScanCompletion.saved(this, saveVideoViewModel.savedUri, "Video saved as a copy")
            } else {
                val errorMessage = getString(R.string.error_saving_video)
                backgroundWork.failure()
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Mounts a Compose preview button (icon and label) into [host].
     */
    private fun mountPreviewButton(
        host: ComposeView,
        label: () -> String,
        drawable: () -> Int,
        size: Dp,
        onClick: () -> Unit,
    ) {
        // The composition is disposed with the view tree's lifecycle, not when the view detaches,
        // so it outlives temporary detaches.
        host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        host.setContent {
            SharedAndroidTheme(host) {
                // label and drawable are called inside the composition. Compose state they read,
                // such as previewPlaying, therefore recomposes the button.
                MergePreviewButton(
                    icon = painterResource(drawable()),
                    label = label(),
                    iconSize = size,
                    onClick = onClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }

    @SuppressLint("UseKtx", "ClickableViewAccessibility")
    private fun setupPlayerView() {
        binding.playerView.player = exoPlayer
        // The built-in controller is off; the Compose buttons and the gesture layer below drive
        // playback.
        binding.playerView.useController = false
        binding.mergePlayback.attach(exoPlayer, this)
        mountPreviewButton(
            binding.btnPreviewPlayPause,
            label = { if (previewPlaying) "Pause" else "Play" },
            drawable = { if (previewPlaying) R.drawable.ic_pause else R.drawable.ic_play },
            size = 32.dp,
        ) {
            if (exoPlayer.isPlaying) {
                exoPlayer.pause()
            } else {
                // After the last item ends, play alone would not restart, so the player first
                // seeks to the start of item 0.
                if (exoPlayer.playbackState == Player.STATE_ENDED) {
                    exoPlayer.seekTo(0, 0L)
                }
                exoPlayer.play()
            }
        }
        mountPreviewButton(binding.btnPreviousClip, { "Previous clip" }, { R.drawable.ic_arrow_left }, 24.dp) {
            navigate(-1)
        }
        mountPreviewButton(binding.btnNextClip, { "Next clip" }, { R.drawable.ic_arrow_right }, 24.dp) {
            navigate(1)
        }
        // Per-gesture state captured by the touch listener below and reset on every ACTION_DOWN.
        var downX = 0f
        var downY = 0f
        var swipeStarted = false
        var multiTouch = false
        // Touches that start in the bottom quarter of the preview scrub the video;
        // elsewhere a horizontal swipe changes clip and anything else is a click.
        val scrub = ViewerVideoScrub(
            binding.mergeGestures,
            { binding.mergeGestures.width },
            {
                (videoList.getOrNull(exoPlayer.currentMediaItemIndex)
                    ?.takeIf { sequencePreview && !isImagePath(it.path) })
                    ?.let { listOf(exoPlayer) } ?: emptyList()
            },
            {},
        )
        // Four times the system touch slop. With a slop of 8 px, a swipe needs more than 32 px
        // horizontally.
        val slop = ViewConfiguration.get(this).scaledTouchSlop * 4
        // Scrubbing is only handed the player while the sequence preview is on a video clip; for
        // photos or the single-video view the list is empty.
        binding.mergeGestures.setOnTouchListener { host, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    // Only the bottom quarter starts a scrub. With a height of 800 px, a touch at
                    // y ≥ 600 scrubs.
                    swipeStarted = event.y >= host.height * 0.75f
                    multiTouch = false
                }
                // A second finger cancels the swipe or click for this gesture.
                MotionEvent.ACTION_POINTER_DOWN -> multiTouch = true
            }
            if (swipeStarted) {
                scrub.touch(event)
            } else if (event.actionMasked == MotionEvent.ACTION_UP && !multiTouch) {
                val dx = event.x - downX
                val dy = event.y - downY
                // The move must pass the slop and be more horizontal than vertical. dx = −50 with
                // dy = 10 goes to the next clip, and dx = 50 goes to the previous one.
                if (kotlin.math.abs(dx) > slop && kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
                    navigate(if (dx < 0) 1 else -1)
                } else {
                    host.performClick()
                }
            }
            // Every event is consumed, so this view gets the full stream from DOWN to UP.
            true
        }
        binding.btnPreviewMute.setBackgroundResource(R.drawable.bg_btn_volume)

        mountPreviewButton(
            binding.btnPreviewMute,
            label = { if (previewMuted) "Unmute preview" else "Mute preview" },
            drawable = {
                if (previewMuted) R.drawable.ic_volume_off else R.drawable.ic_volume_on
            },
            size = 24.dp,
        ) {
            // Mutes when the player is audible and unmutes otherwise; volume is set to exactly 0
            // or 1.
            previewMuted = exoPlayer.volume > 0f
            exoPlayer.volume = if (previewMuted) 0f else 1f
        }
        exoPlayer.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                previewPlaying = isPlaying
            }

            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                // The listener can fire during onCreate's first playVideo, which runs before
                // setupRecyclerView creates the adapter.
                if (!this@MergeActivity::adapter.isInitialized) return
                // In single-video mode, -1 clears the row highlight, because player indices do not
                // map to clips then.
                val index = if (sequencePreview) exoPlayer.currentMediaItemIndex else -1
                adapter.setPlayingIndex(index)
                if (index >= 0) binding.recyclerView.smoothScrollToPosition(index)
            }
        })
        // Bar segments map to clips only in sequence mode, so taps are ignored otherwise.
        binding.mergePlayback.bar.onTap = { index ->
            if (sequencePreview) {
                adapter.selectIndex(index)
                openClipEditor()
            }
        }
        binding.mergePlayback.bar.onDragStart = {
            binding.mergePlayback.setTrimming(true)
            // Remembered so a cancelled or finished trim resumes only if the preview was playing.
            quickTrimWasPlaying = exoPlayer.isPlaying
            exoPlayer.pause()
        }
        binding.mergePlayback.bar.onDragCancel = {
            binding.mergePlayback.setTrimming(false)
            if (quickTrimWasPlaying) exoPlayer.play()
        }
        binding.mergePlayback.bar.onPreview = { index, start, end ->
            binding.mergePlayback.previewTrim(index, start, end)
            videoList.getOrNull(index)?.let {
                if (sequencePreview) {
                    // Exact seeking makes the shown frame match the dragged edge rather than the
                    // nearest keyframe.
                    exoPlayer.setSeekParameters(SeekParameters.EXACT)
                    // Shows whichever edge moved. With trimStartMs at 2000, dragging the start to
                    // 3000 seeks 1000 ms into the clipped item. If only the end moved to 8000, it
                    // seeks to 6000.
                    val target = if (start != it.trimStartMs) start else end
                    exoPlayer.seekTo(index, (target - it.trimStartMs).coerceAtLeast(0L))
                }
            }
        }
        binding.mergePlayback.bar.onTrim = { index, start, end ->
            binding.mergePlayback.setTrimming(false)
            // The index is checked against the adapter's list because the bar can report one that
            // no longer exists.
            if (sequencePreview && index >= 0 && index < adapter.getVideos().size) {
                adapter.updateTrim(index, start, end)
                // The new trim is applied by rebuilding the playlist, then playback restarts at
                // the trimmed clip's new start.
                mergeVideos()
                exoPlayer.seekTo(index, 0L)
                exoPlayer.playWhenReady = quickTrimWasPlaying
            }
        }
    }

    private fun navigate(delta: Int) {
        // Only the clip playlist has items to step through.
        if (!sequencePreview) return
        val next = exoPlayer.currentMediaItemIndex + delta
        // Out-of-range steps are ignored; -1 at the first clip or +1 at the last does nothing.
        if (next !in videoList.indices) return
        adapter.selectIndex(next)
        exoPlayer.seekTo(next, 0L)
        exoPlayer.play()
    }

    private fun getExtras() {
        videoRawPath = intent.extras?.getString("MediaKey")
        videoRawName = intent.extras?.getString(MEDIA_NAME_KEY)
    }

    private fun getInitialMediaPaths(): List<String> {
        return intent.extras?.getStringArrayList(MEDIA_PATHS_KEY) ?: emptyList()
    }

    override fun onStop() {
        super.onStop()
        // Paused in both onPause and onStop so preview audio stops whenever the screen is left.
        exoPlayer.pause()
    }

    override fun onPause() {
        super.onPause()
        exoPlayer.pause()
    }

    override fun onResume() {
        super.onResume()
        PlaybackControlsPrefs.apply(binding.playerView)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Needed so clipEditor's callback can match a result to its clip after recreation.
        outState.putInt("clipEditorIndex", clipEditorIndex)
        outState.putBoolean(EXPORT_GIF, exportGif)
    }

    override fun onDestroy() {
        // The duration job is cancelled first so it does not reach the binding or adapter after
        // destroy.
        durationJob?.cancel()
        super.onDestroy()
        exoPlayer.release()
    }

    private fun playVideo(mediaItem: MediaItem) {
        // A single item is shown untrimmed; the bar gets one segment built from the item's URI
        // string.
        sequencePreview = false
        configureSegments(listOf(VideoItem(mediaItem.localConfiguration?.uri.toString())), allowTrim = false)
        exoPlayer.setMediaItem(mediaItem)
        // Starts paused if backgroundWork reports the user is away.
        exoPlayer.playWhenReady = !backgroundWork.isAway
        exoPlayer.seekTo(0, 0)
        exoPlayer.prepare()
    }

    private fun openEditorAlbums(type: Int, insertAt: Int? = null) {
        // Adding media is refused while a render runs.
        if (isMergeProcessing) return
        EditorMediaPicker.create(type, multiple = true)
            .apply {
                onPicked = { uris ->
                    this@MergeActivity.lifecycleScope.launch {
                        // Insert the picked media at the given position, or append it.
                        val picked = uris.map { VideoItem(it.toString()) }
                        // insertAt is clamped, so 7 with 3 clips appends at 3; null also appends.
                        val at = insertAt?.coerceIn(0, videoList.size) ?: videoList.size
                        videoList.addAll(at, picked)
                        // Several items may be inserted at once, so the whole list is refreshed
                        // before re-merging.
                        adapter.notifyDataSetChanged()
                        mergeVideos()
                    }
                }
            }
            .show(supportFragmentManager, "merge_albums")
    }

    /**
     * Shared editor header: close, undo, redo, reset and save (done when exporting a GIF).
     */
    private fun setupEditorHeader() {
        binding.layoutTop.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        binding.layoutTop.setContent {
            SharedAndroidTheme(binding.layoutTop) {
                // Undo, redo and reset all restore a snapshot; history.canUndo and canRedo are
                // read during composition.
                MediaEditorHeader(
                    closeLabel = stringResource(R.string.close),
                    undoLabel = stringResource(R.string.editor_undo),
                    redoLabel = stringResource(R.string.editor_redo),
                    saveLabel =
                        stringResource(if (exportGif) R.string.done else R.string.save),
                    closeIcon = painterResource(R.drawable.ic_close),
                    undoIcon = painterResource(R.drawable.ic_undo),
                    redoIcon = painterResource(R.drawable.ic_redo),
                    canUndo = history.canUndo,
                    canRedo = history.canRedo,
                    canSave = true,
                    onClose = ::finish,
                    onUndo = { restoreHistory(history.undo()) },
                    onRedo = { restoreHistory(history.redo()) },
                    onSave = ::saveMergedVideo,
                    saveWidth = 60.dp,
                    afterHistory = { compact ->
                        MediaEditorHeaderTextAction(
                            label = stringResource(R.string.reset),
                            text = "×",
                            width = if (compact) 38.dp else 48.dp,
                            enabled = history.canUndo,
                            action = { restoreHistory(history.rewind()) },
                        )
                    },
                )
            }
        }
    }

    /**
     * Records the clip list, the editor settings and the music state for undo/redo.
     */
    private fun recordHistory() {
        // Every mergeVideos call records a snapshot except while a restore is running.
        if (restoringMerge) return
        history.record(
            MergeSnapshot(
                clips = videoList.map { it.copy(it.path, false) },
                settings = mergeVideoViewModel.editorSettings(),
                musicVisible = musicVisible,
            ),
        )
    }

    private fun restoreHistory(snapshot: MergeSnapshot?) {
        // undo, redo or rewind return null when there is nothing to restore.
        snapshot ?: return
        restoringMerge = true
        try {
            videoList.clear()
            // Copies again so the restored list does not share items with the stored snapshot.
            videoList.addAll(snapshot.clips.map { it.copy() })
            mergeVideoViewModel.restoreEditorSettings(snapshot.settings)
            musicVisible = snapshot.musicVisible
            binding.layoutBackgroundAudio.visibility = if (musicVisible) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
            adapter.clearSelection()
            // Rebuilds the preview from the restored clips. restoringMerge keeps this call from
            // recording the restore as a new step.
            mergeVideos()
        } finally {
            // Reset in finally so one failed restore cannot silence history recording from then
            // on.
            restoringMerge = false
        }
    }

    //Merge/Save orchestrations
    fun mergeVideos() {
        // A snapshot is recorded and the composition marked dirty even when the list is empty.
        recordHistory()
        sequencePreview = true
        compositionDirty = true
        val clips = adapter.getVideos()
        if (clips.isNotEmpty()) {
            configureSegments(clips, allowTrim = true)
            val items = clips.map { video ->
                val clipping = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(video.trimStartMs.coerceAtLeast(0))
                if (video.trimEndMs > video.trimStartMs) clipping.setEndPositionMs(video.trimEndMs)
                MediaItem.Builder()
                    .setUri(video.path)
                    .setClippingConfiguration(clipping.build())
                    .apply {
                        // Photos get the configured display duration and the JPEG image MIME type.
                        if (isImagePath(video.path)) {
                            setImageDurationMs(mergeVideoViewModel.photoDurationMs)
                            setMimeType(MimeTypes.IMAGE_JPEG)
                        }
                    }
                    .build()
            }
            // The clip list loops as a whole.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL
            exoPlayer.setMediaItems(items)
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }

    private fun renderComposition() {
        // Only the path and trim of each clip are sent. The outcome comes back through the state
        // and mergedVideoPath observers.
        mergeVideoViewModel.addVideoInputs(
            adapter.getVideos().map { MergeVideoInput(it.path, it.trimStartMs, it.trimEndMs) }
        )
        mergeVideoViewModel.mergeVideos()
    }

    fun saveMergedVideo() {
        // There are three deferrals: a render is running, the clips changed since the last render
        // (which starts one), or no rendered path exists. Each sets pendingSaveWhenReady so
        // PROCESSED finishes the save.
        if (isMergeProcessing) {
            pendingSaveWhenReady = true
            return
        }
        if (compositionDirty) {
            pendingSaveWhenReady = true
            renderComposition()
            return
        }
        val mergedPath = mergeVideoViewModel.mergedVideoPath.value
        if (isMergeProcessing || mergedPath.isNullOrBlank()) {
            pendingSaveWhenReady = true
            return
        }
        // GIF export opens its own screen with the rendered file instead of saving it.
        if (exportGif) {
            binding.layoutProcessing.root.visibility = View.GONE
            exoPlayer.pause()
            GifExportActivity.open(this, mergedPath, videoRawName)
            return
        }
        binding.layoutProcessing.root.visibility = View.VISIBLE
        binding.layoutProcessing.progressExport.setIndeterminate(true)
        binding.layoutProcessing.txtPercent.text = ""
        binding.layoutProcessing.txtStage.text = "Saving to gallery…"
        binding.layoutProcessing.root.visibility = View.GONE
        // The save itself runs only from the second callback, with the current saveLocation path.
        EditorSaveOptions.show(this, {}, {
            saveVideoViewModel.saveVideo(mergedPath, videoRawName, saveLocation.path)
        }, saveLocation, false)
    }

    private fun savePendingMergeIfReady() {
        // Called from both PROCESSED and the path observer. The flag is cleared before acting, so
        // only the first call that finds everything ready saves.
        if (!pendingSaveWhenReady || isMergeProcessing) return
        val mergedPath = mergeVideoViewModel.mergedVideoPath.value ?: return
        pendingSaveWhenReady = false
        if (exportGif) {
            binding.layoutProcessing.root.visibility = View.GONE
            exoPlayer.pause()
            GifExportActivity.open(this, mergedPath, videoRawName)
            return
        }
        binding.layoutProcessing.root.visibility = View.VISIBLE
        binding.layoutProcessing.progressExport.setIndeterminate(true)
        binding.layoutProcessing.txtPercent.text = ""
        binding.layoutProcessing.txtStage.text = "Saving to gallery…"
        binding.layoutProcessing.root.visibility = View.GONE
        EditorSaveOptions.show(this, {}, {
            saveVideoViewModel.saveVideo(mergedPath, videoRawName, saveLocation.path)
        }, saveLocation, false)
    }

    /**
     * Decided only by the file extension, ignoring case. "IMG.JPG" counts as a photo, while a
     * content: URI without an extension does not.
     */
    fun isImagePath(path: String): Boolean =
        File(path).extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "heic", "heif")

    /**
     * Jumps the preview to the tapped clip, rebuilding the sequence preview first
     * when a single video is showing.
     */
    fun playClip(item: VideoItem) {
        // Matched by identity, not equality, so two items with the same path stay distinct. The
        // index is taken before any rebuild.
        val index = adapter.getVideos().indexOfFirst { it === item }
        // In single-video mode, player indices do not match clips, so the playlist is rebuilt
        // before seeking.
        if (!sequencePreview) mergeVideos()
        if (index >= 0) {
            exoPlayer.seekTo(index, 0L)
            exoPlayer.play()
            adapter.setPlayingIndex(index)
        }
    }

    private fun openTimelinePip() {
        // The collage holds at most five items; larger lists are refused with a message before
        // anything else is checked.
        if (videoList.size > 5) {
            Toast.makeText(
                this,
                "Collage supports up to five media items, one per slot. Remove extra items first.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        if (isMergeProcessing || videoList.isEmpty()) return
        exoPlayer.pause()
        // Each entry carries path, a video flag (false for photos), start and end trim; the result
        // returns through timelinePip.
        val inputs = JSONArray(videoList.map {
            JSONObject().apply {
                put("path", it.path)
                put("video", !isImagePath(it.path))
                put("start", it.trimStartMs)
                put("end", it.trimEndMs)
            }
        })
        val intent = Intent(
            this,
            PipCompositionActivity::class.java,
        ).putExtra("pip_inputs", inputs.toString())
        timelinePip.launch(intent)
    }

    private fun chooseToolScope(tool: Int) {
        // The GIF tool only switches the header action to export. Writing it into the intent keeps
        // it across recreation.
        if (tool == R.id.btnGif) {
            exportGif = true
            intent.putExtra(EXPORT_GIF, true)
            return
        }
        if (tool == R.id.btnVideoPip) {
            openTimelinePip()
            return
        }
        // The choice between one clip and the whole video is offered only for these tools and only
        // with two or more clips. Text with 3 clips shows the dialog; with 1 clip it opens the
        // clip editor directly.
        val wholeTimelineTool = videoList.size > 1 && tool in setOf(
            R.id.btnText,
            R.id.btnVideoFilters,
            R.id.btnFadeIn,
            R.id.btnFadeOut,
            R.id.btnFadeInOut,
        )
        if (wholeTimelineTool) {
            showSharedChoiceDialog(
                this,
                title = "Apply to",
                choices = listOf("Individual video", "Whole video"),
            ) { choice ->
                if (choice == 0) openClipEditor(tool) else {
                    pendingWholeTool = tool
                    // When the render is stale, the editor opens after PROCESSED; otherwise it
                    // opens now.
                    if (compositionDirty) renderComposition() else openPendingWholeEditor()
                }
            }
        } else {
            openClipEditor(tool)
        }
    }

    private fun openPendingWholeEditor() {
        val tool = pendingWholeTool
        // Waits until a tool is pending, no render is running and the render matches the clips.
        if (tool == 0 || isMergeProcessing || compositionDirty) return
        val composed = mergeVideoViewModel.mergedVideoPath.value ?: return
        pendingWholeTool = 0
        // -2 tells clipEditor's callback to replace the whole list with the result.
        clipEditorIndex = -2
        exoPlayer.pause()
        val file = File(composed)
        clipEditor.launch(
            Intent(this, VideoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(composed.hashCode().toLong(), Uri.fromFile(file), file.name, folderPath = file.parent, mediaType = 3))
                .putExtra("merge_clip_editor", true)
                .putExtra("initial_editor_tool", tool),
        )
    }

    private fun openPhotoClip(index: Int, tool: Int) {
        // Photo clips accept only tools that map to a photo tool; anything else shows a message
        // and opens nothing.
        val photoTool = EditorToolMapping.photo(tool)
        if (photoTool == null) {
            Toast.makeText(this, "This tool applies to video clips", Toast.LENGTH_SHORT).show()
            return
        }
        clipEditorIndex = index
        exoPlayer.pause()
        val file = File(videoList[index].path)
        clipEditor.launch(
            Intent(this, PhotoEditActivity::class.java)
                .putExtra("MediaKey", MediaItemObj(file.path.hashCode().toLong(), Uri.fromFile(file), file.name, folderPath = file.parent, mediaType = 1))
                .putExtra("merge_clip_editor", true)
                .putExtra("initial_editor_tool", photoTool),
        )
    }

    private fun openClipEditor(tool: Int = 0) {
        val index = adapter.getSelectedIndex()
        // Does nothing when no valid clip is selected.
        val video = videoList.getOrNull(index) ?: return
        if (isImagePath(video.path)) {
            openPhotoClip(index, tool)
            return
        }
        clipEditorIndex = index
        exoPlayer.pause()
        val file = File(video.path)
        clipEditor.launch(
            Intent(this, VideoEditActivity::class.java)
                .putExtra(
                    "MediaKey",
                    MediaItemObj(
                        video.path.hashCode().toLong(),
                        if (video.path.startsWith("content:")) video.path.toUri() else Uri.fromFile(file),
                        file.name,
                        folderPath = file.parent,
                        mediaType = 3,
                    ),
                )
                .putExtra("merge_clip_editor", true)
                .putExtra("initial_editor_tool", tool)
                .putExtra("merge_clip_can_delete", videoList.size > 1)
                .apply {
                    // Trim extras are sent only for trimmed clips. A missing end falls back to the
                    // cached source duration, then -1 if unknown. Start 2000 with end 0 and a
                    // cached 10000 sends 2000 and 10000.
                    if (video.trimStartMs > 0L || video.trimEndMs > 0L) {
                        putExtra("trim_start_ms", video.trimStartMs)
                        putExtra(
                            "trim_end_ms",
                            video.trimEndMs.takeIf { it > 0L } ?: sourceDurations[video.path] ?: -1L,
                        )
                    }
                },
        )
    }

    /**
     * Builds the timeline segments for [clips] off the main thread, then hands them to
     * the playback bar and, when trimming is allowed, their lengths to the adapter.
     */
    private fun configureSegments(clips: List<VideoItem>, allowTrim: Boolean) {
        // Only the newest request may publish segments; an older, slower job is cancelled.
        durationJob?.cancel()
        // Copies are read on the IO thread, so main-thread edits to the live list cannot race the
        // lookup.
        val snapshot = clips.map { it.copy() }
        durationJob = lifecycleScope.launch {
            val segments = withContext(Dispatchers.IO) {
                snapshot.map { clip ->
                    val image = isImagePath(clip.path)
                    val sourceMs = if (image) {
                        mergeVideoViewModel.photoDurationMs
                    } else {
                        // Durations are cached per path. A failed read or missing metadata stores
                        // 0 for that path.
                        sourceDurations.getOrPut(clip.path) {
                            val retriever = MediaMetadataRetriever()
                            try {
                                if (clip.path.startsWith("content:")) {
                                    retriever.setDataSource(this@MergeActivity, Uri.parse(clip.path))
                                } else {
                                    retriever.setDataSource(clip.path)
                                }
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                    ?.toLongOrNull() ?: 0L
                            } catch (e: Exception) {
                                0L
                            } finally {
                                retriever.release()
                            }
                        }
                    }
                    // Photos use the configured display duration and can never be trimmed. An
                    // untrimmed clip (end 0) ends with its source.
                    MergeTimelineClip(sourceMs, clip.trimStartMs, clip.trimEndMs.takeIf { it > 0L } ?: sourceMs, allowTrim && !image)
                }
            }
            binding.mergePlayback.setSegments(segments)
            // Lengths go to the adapter only for the clip playlist, so the single-video preview
            // never overwrites per-clip lengths.
            if (allowTrim) adapter.setDurations(segments.map { it.length })
        }
    }

    /**
     * Undo/redo snapshot of the merge timeline: the clips, the editor settings
     * and whether the music row is shown.
     */
    private data class MergeSnapshot(
        val clips: List<VideoItem>,
        val settings: MergeVideoViewModel.EditorSettings,
        val musicVisible: Boolean,
    )
    /**
     * Intent extra keys; EXPORT_GIF also keys the saved-state flag.
     */
    companion object {
        const val MEDIA_PATHS_KEY = "MediaPathsKey"
        const val MEDIA_NAME_KEY = "MediaNameKey"
        const val EXPORT_GIF = "export_gif"
    }
}
