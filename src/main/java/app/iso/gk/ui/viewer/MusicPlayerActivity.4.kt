package app.iso.gk.ui.viewer

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.utils.MusicCoverStore
import app.obvoto.shared.controls.ToolPageHeader
import com.google.android.material.appbar.MaterialToolbar
import dagger.hilt.android.AndroidEntryPoint

/**
 * Full-screen music player.
 */
@AndroidEntryPoint
class MusicPlayerActivity : AppCompatActivity(), MusicPlayerActionsSheet.Host {

    /**
     * Assigned through the artworkFrameRef callback; reading it before then throws.
     */
    private lateinit var artworkFrame: FrameLayout
    private var controller: MediaController? = null
    private var coverAd: MusicCoverNativeAd? = null
    private var favoriteMedia: MediaItemObj? = null
    private var favoriteUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to this Activity's lifecycle. A result without a MediaItemObj under
        // "renamedSingle" is ignored.
        supportFragmentManager.setFragmentResultListener(RenameFragment.RESULT_KEY, this) { _, b ->
            val incoming = BundleCompat.getParcelable(b, "renamedSingle", MediaItemObj::class.java)
                ?: return@setFragmentResultListener
            // Apply the in-place rename to the service-owned queue.
            val matched = MusicQueue.items.firstOrNull { it.id == incoming.id }
                ?: favoriteMedia?.takeIf { it.id == incoming.id }
            // Migrate the per-song cover override off the pre-rename uri so it keeps applying.
            matched?.uri?.let { oldUri ->
                MusicCoverStore.renamed(
                    this,
                    oldUri.toString(),
                    incoming.uri.toString(),
                )
            }
            // This must run after matched is read: once the queue holds incoming, the lookup would
            // only find the new uri. Item order and non-matching items are kept.
            MusicQueue.items = MusicQueue.items.map { if (it.id == incoming.id) incoming else it }
            // Keep the live player item in sync by mediaId (now matches the new uri).
            controller?.let { c ->
                for (i in 0 until c.mediaItemCount) {
                    // Player items carry the uri string as mediaId, so the entry is found by the
                    // pre-rename uri captured in matched.
                    if (c.getMediaItemAt(i).mediaId == matched?.uri.toString()) {
                        // Replacing at the same index keeps the player's order. The new mediaId is
                        // the new uri, so a later rename can match this item again.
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
            // Cleared because it may still refer to the pre-rename uri.
            favoriteUri = null
            favoriteMedia = incoming
            refresh()
        }
        // Leaves the player, returning to the Music albums tab unless media is being browsed.
        val exitPlayer = {
            if (!getBrowsingMedia()) {
                // These flags bring an existing MainActivity forward instead of stacking a new
                // one, and the extra selects the albums tab.
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("music.navigate.tab", R.id.musicAlbumsFragment))
            }
            finish()
        }
        // On-screen bounds of the artwork frame while the native cover ad is showing; empty otherwise.
        val coverAdBounds = {
            val rect = Rect()
            if (coverAd?.showing == true) {
                artworkFrame.getGlobalVisibleRect(rect)
            }
            rect
        }
        val navigate = { direction: Int -> navigateMedia(direction) }
        // Area just below the header, spanning the content horizontally and capped above the
        // controls (and above the ad when it is shown); empty if not measured yet.
        val sheetBounds = { header: Rect, controls: Rect, content: Rect, ad: Rect ->
            if (!header.isEmpty && !controls.isEmpty && !content.isEmpty) {
                // The higher edge wins. With controls.top 1800 and ad.top 1500, the sheet ends at
                // 1500.
                val bottom = if (!ad.isEmpty) minOf(ad.top, controls.top) else controls.top
                Rect(content.left, header.bottom, content.right, bottom)
            } else {
                Rect()
            }
        }
        // The toolbar header's on-screen bounds.
        val headerBounds = Rect()
        setContent {
            val view = window.decorView
            val swipe = gl.composegalleries.rememberGallerySwipeController(
                onNavigate = navigate,
                onExit = exitPlayer,
            )
            GalleryTheme {
                Box(
                    Modifier.gallerySwipeGesture(swipe)
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                ) {
                    Player(
                        onOpenQueue = { MusicQueueSheet().show(supportFragmentManager, "queue") },
                        artworkFrameRef = { v -> artworkFrame = v },
                        headerBounds = headerBounds,
                        coverAdBounds = coverAdBounds,
                        sheetBounds = sheetBounds,
                    )
                    // Records the header's bounds in screen coordinates.
                    fun geometry(): Modifier = Modifier.onGloballyPositioned { coords ->
                        val b = coords.boundsInRoot()
                        // Root-relative bounds are offset by the window's on-screen position,
                        // giving the same screen coordinates that coverAdBounds uses.
                        val loc = IntArray(2)
                        view.getLocationOnScreen(loc)
                        // Player receives this same Rect instance, so updating it in place gives
                        // Player the new bounds without recomposition.
                        headerBounds.set(
                            b.left.toInt() + loc[0],
                            b.top.toInt() + loc[1],
                            b.right.toInt() + loc[0],
                            b.bottom.toInt() + loc[1],
                        )
                    }
                    Box(Modifier.fillMaxSize().then(geometry())) {
                        // Title view of a themed MaterialToolbar, used to match its text appearance.
                        val titleView = remember {
                            // Built once under remember and never attached. first throws if no
                            // child TextView shows the title text.
                            val toolbar = MaterialToolbar(this@MusicPlayerActivity)
                            toolbar.title = "Music player"
                            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
                                .filterIsInstance<TextView>()
                                .first { it.text == "Music player" }
                        }
                        // One colour serves both the header title and the back icon tint.
                        val tint = Color(titleView.currentTextColor)
                        // textSize is in pixels, so it is converted to sp with the current
                        // density.
                        val titleStyle = TextStyle(
                            color = tint,
                            fontSize = with(LocalDensity.current) { titleView.textSize.toSp() },
                            fontFamily = FontFamily(titleView.typeface),
                        )
                        ToolPageHeader(
                            title = "Music player",
                            onBack = exitPlayer,
                            leadingIcon = {
                                Icon(
                                    painterResource(R.drawable.ic_go_back),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = tint,
                                )
                            },
                            titleStyle = titleStyle,
                            backContentDescription = if (getBrowsingMedia()) "Back" else "Back to Music",
                        )
                    }
                }
            }
        }
    }
}
