package app.iso.gk.ui.viewer

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.session.MediaController
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.SharedActivityTheme
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.ToolBottomNavigation
import app.obvoto.shared.controls.MusicPlayerPage
import app.obvoto.shared.controls.MusicPlayerQueuePanel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MusicPlayerActivity : Hilt_MusicPlayerActivity(), MusicPlayerActionsSheet.Host {
    private lateinit var deletePermission: ActivityResultLauncher<IntentSenderRequest>

    private var gestureRegion: MusicArtworkGestures.Region? = null

    private var artworkFrame: FrameLayout? = null

    var controller: MediaController? = null

    private var deleting = false
    var favoriteUri: Uri? = null
    private var resumeAfterDelete = false
    private var submitted = false
    private lateinit var queueSongs: MusicQueueUi.Songs
    private val landscapeSongs = linkedMapOf<String, MusicQueueUi.SongState>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        deletion.permissionForDeleteMedia.observe(this) { intentSender ->
            intentSender?.let {
                deletePermission.launch(IntentSenderRequest.Builder(it).build())
            }
        }
        deletion.mediaDeleted.observe(this) { deleted ->
            if (!deleted) {
                deleting = false
                Toast.makeText(this, "Song could not be deleted", Toast.LENGTH_LONG).show()
            }
        }
        deletion.mediaItemDeleted.observe(this) { item ->
            if (item != null) {
                deleting = false
                // Uses the bound controller when present, otherwise the shared player from
                // ViewerMusicBridge.
                val player = controller ?: ViewerMusicBridge.music
                player?.let { current ->
                    for (index in current.mediaItemCount - 1 downTo 0) {
                        if (current.getMediaItemAt(index).mediaId == item.uri.toString()) {
                            current.removeMediaItem(index)
                        }
                    }
                    // Playback resumes only if items remain and resumeAfterDelete is set.
                    if (current.mediaItemCount > 0 && resumeAfterDelete) current.play()
                }
                // Drops the deleted song from MusicQueue too, so it matches the player's queue.
                MusicQueue.items = MusicQueue.items.filterNot { it.uri == item.uri }
                favoriteUri = null
                refresh()
                // When no player is available, the null count does not equal 0, so the activity
                // stays open. It closes only when a player exists and its queue is empty.
                if (player?.mediaItemCount == 0) finish()
            }
        }
        supportFragmentManager.setFragmentResultListener("rename_media_finished", this) { _, _ ->
            refresh()
        }
        // Defaults to false on a fresh start.
        submitted = savedInstanceState?.getBoolean("submitted") ?: false

        val region = MusicArtworkGestures.Region(this).apply { orientation = LinearLayout.VERTICAL }
        gestureRegion = region
        ExpandedHeaderActions.applyPageBackground(region)
        val play: () -> Unit = {
            val player = controller ?: ViewerMusicBridge.music
            if (player != null) {
                if (player.isPlaying) player.pause() else player.play()
            }
        }
        // Read once here; every layout choice below depends on this value.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val artworkAdHost = FrameLayout(this).apply { tag = "musicArtworkAdHost" }
        artworkFrame = artworkAdHost
        // Gestures are ignored over the artwork host while it is shown
        region.setExcludedBounds {
            // Uses screen coordinates. Returns null when the host is missing or not shown, so no
            // area is excluded.
            val frame = artworkFrame
            val location = IntArray(2)
            if (frame != null && frame.isShown) {
                frame.getLocationOnScreen(location)
                android.graphics.Rect(
                    location[0], location[1], location[0] + frame.width, location[1] + frame.height
                )
            } else null
        }
        region.setNavigate { direction ->
            val player = controller ?: ViewerMusicBridge.music
            if (player != null) {
                // Any direction above zero goes to the next item; zero or below goes to the
                // previous one.
                if (direction > 0) player.seekToNextMediaItem() else player.seekToPreviousMediaItem()
            }
        }
        val gestureInsets = Rect()
        val topGestureInsets = Rect()
        val rightGestureInsets = Rect()
        val bottomGestureInsets = Rect()
        // The gesture area covers all bounds recorded by the page's parts
        region.setBounds {
            Rect(rightGestureInsets).apply {
                union(topGestureInsets)
                union(bottomGestureInsets)
                union(gestureInsets)
            }
        }

        // Height 0 with weight 1 lets the page fill the space left in the vertical region.
        region.addView(ComposeView(this).apply {
            // Keeps the composition alive until the view tree's lifecycle is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedActivityTheme(this@MusicPlayerActivity) {
                    val contentView = androidx.compose.ui.platform.LocalView.current
                    MusicPlayerPage(
                        landscape,
                        {
                            AndroidView(
                                factory = { artworkFrame ?: FrameLayout(it) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = play)
                                    .onGloballyPositioned { coordinates ->
                                        // Bounds relative to the content view
                                        val origin = IntArray(2)
                                        contentView.getLocationInWindow(origin)
                                        val bounds = coordinates.boundsInWindow()
                                        rightGestureInsets.set(
                                            bounds.left.toInt() - origin[0],
                                            bounds.top.toInt() - origin[1],
                                            bounds.right.toInt() - origin[0],
                                            bounds.bottom.toInt() - origin[1]
                                        )
                                    }
                            )
                        },
                        { expanded ->
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .onGloballyPositioned { coordinates ->
                                        // Bounds relative to the content view
                                        val origin = IntArray(2)
                                        contentView.getLocationInWindow(origin)
                                        val bounds = coordinates.boundsInWindow()
                                        gestureInsets.set(
                                            bounds.left.toInt() - origin[0],
                                            bounds.top.toInt() - origin[1],
                                            bounds.right.toInt() - origin[0],
                                            bounds.bottom.toInt() - origin[1]
                                        )
                                        // In landscape the top rect is emptied and adds nothing to
                                        // the union. In portrait it repeats the control bar
                                        // bounds, as the bottom rect always does.
                                        if (landscape) topGestureInsets.setEmpty() else topGestureInsets.set(gestureInsets)
                                        bottomGestureInsets.set(gestureInsets)
                                    }
                            ) {
                                ExpandedHeaderActions.ControlBar(play = expanded) {
                                    openActions()
                                }
                            }
                        },
                        {
                            MusicPlayerQueuePanel(
                                title = getQueueTitle(),
                                description = getQueueDescription(),
                                landscapeQueue = landscape,
                                content = {
                                    ExpandedHeaderActions.ControlBar(play = false) {
                                        openActions()
                                    }
                                },
                                upNext = {
                                    if (landscape) MusicQueueUi.UpcomingTracks(
                                        this@MusicPlayerActivity,
                                        queueSongs,
                                        landscapeSongs
                                    )
                                },
                                onShowUpNext = if (landscape) {
                                    null
                                } else remember(this@MusicPlayerActivity) { { showUpNext() } },
                                modifier = if (landscape) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
                                containerColor = Color(color(R.attr.colorSurfaceContainer))
                            )
                        },
                        bottomBar = {
                            ToolBottomNavigation.Content(
                                this@MusicPlayerActivity,
                                R.id.musicAlbumsFragment,
                                buildSet {
                                    add(R.id.albumsFragment)
                                    add(R.id.musicAlbumsFragment)
                                    add(R.id.favoritesFragment)
                                    add(R.id.bottomSettings)
                                    // The library tab is offered only in landscape.
                                    if (landscape) add(R.id.libraryFragment)
                                },
                                navigate = remember(this@MusicPlayerActivity) {
                                    this@MusicPlayerActivity::finish
                                },
                                openTab = remember(this@MusicPlayerActivity) { { tab: Int ->
                                    startActivity(Intent(this@MusicPlayerActivity, MainActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        .putExtra("music.navigate.tab", tab))
                                    finish()
                                } },
                                containerTag = "musicBottomBar"
                            )
                        }
                    )
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(region)

        favorites.favorites.observe(this) { favorites ->
            favoriteUri = favorites.firstNotNullOfOrNull { item -> item.uri.takeIf { it == currentUri } }
            invalidateOptionsMenu()
        }
        ViewCompat.setOnApplyWindowInsetsListener(region) { view, windowInsets ->
            val system = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Set new padding to avoid overlap with system bars
            view.setPadding(system.left, system.top, system.right, system.bottom)
            // Consumes the insets so that child views do not pad for the system bars a second
            // time.
            WindowInsetsCompat.CONSUMED
        }
    }
}
