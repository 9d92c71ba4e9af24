package app.iso.gk.ui.viewer

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.obvoto.shared.controls.MusicArtworkImage
import app.obvoto.shared.controls.MusicFavoriteButton
import app.obvoto.shared.controls.MusicPlaybackButton
import app.obvoto.shared.controls.MusicPlaybackTimes
import app.obvoto.shared.controls.MusicPlayerIdentity
import app.obvoto.shared.controls.MusicPlayerPanel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MusicPlayerActivity : Hilt_MusicPlayerActivity(), MusicPlayerActionsSheet.Host {
    private lateinit var artworkFrame: FrameLayout
    /**
     * While this is null, both the tag editor and the playlist buttons ignore clicks.
     */
    private var favoriteMedia: MediaItemObj? = null
    /**
     * The launcher is registered during construction because registerForActivityResult must run
     * before the activity reaches STARTED. The result from the tags editor is ignored.
     */
    private val tagsEditor: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Playback panel: identity, artwork, playback times, controls, and the favorite and playlist buttons.
    @Composable
    private fun playbackPanel(
        playerPanel: Rect,
        identityPanel: Rect,
        artworkBounds: Rect,
        volumeChanged: Boolean,
        effectiveLayoutDescription: View
    ) {
        MusicPlayerPanel(
            playerBar = {
                MusicPlayerIdentity(
                    songTitle,
                    songDetail,
                    Modifier.fillMaxWidth().then(geometry(effectiveLayoutDescription, identityPanel))
                )
            },
            artwork = { artworkPanel(this, artworkBounds, effectiveLayoutDescription) },
            times = { MusicPlaybackTimes(elapsed, total) },
            controls = { controlsPanel(volumeChanged, this) },
            modifier = Modifier.fillMaxSize()
                .then(geometry(effectiveLayoutDescription, playerPanel))
                .semantics { contentDescription = "Music playback panel" },
            spectrum = {
                Box(modifier = Modifier.fillMaxSize()) {
                    // Reading the property once gives the remember key and the painter the same
                    // bitmap within one composition.
                    val artworkImage = artworkImage
                    // A new BitmapPainter is built only when the bitmap changes. A null bitmap
                    // yields a null painter, and the ic_audiotrack drawable is shown instead.
                    val painter = remember(artworkImage) { artworkImage?.let { BitmapPainter(it) } }
                    MusicArtworkImage(
                        artwork = painter ?: painterResource(R.drawable.ic_audiotrack),
                    )
                    // The factory hands back the existing artworkFrame instead of creating a view,
                    // so the lateinit field must be assigned before this panel first composes, or
                    // reading it throws UninitializedPropertyAccessException.
                    AndroidView(
                        factory = { artworkFrame },
                        modifier = Modifier.matchParentSize()
                    )
                    // Box draws later children on top, so declaring this button after the
                    // AndroidView keeps it above the artwork frame and reachable. The click does
                    // nothing while favoriteMedia is null.
                    IconButton(
                        onClick = { favoriteMedia?.let { tagsEditor.launch(MusicTagsActivity.intent(this@MusicPlayerActivity, it)) } },
                        modifier = Modifier.align(Alignment.TopEnd)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_more_vert),
                            contentDescription = "Edit tags",
                            tint = Color.White,
                        )
                    }
                }
            },
            favoriteButton = {
                MusicFavoriteButton(
                    favorited = favoriteActive,
                    enabled = favoriteEnabled,
                    visible = favoriteVisible,
                    onToggle = ::favoriteToggle,
                    backgroundColor = Color(ContextCompat.getColor(this@MusicPlayerActivity, R.color.media_favorite_surface))
                ) {
                    // Icon and tint both follow favoriteActive: the filled icon with the
                    // favorite_active color when set, the outline icon in white otherwise.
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
                        modifier = Modifier.fillMaxSize()
                    )
                }
                MusicPlaybackButton(
                    contentDescription = "Add to playlist",
                    onClick = {
                        favoriteMedia?.let { media -> MusicPlaylists.choose(this@MusicPlayerActivity, media) }
                    },
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_more_vert),
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            },
            baseColor = Color(color(R.attr.colorSurfaceContainer)),
        )
    }
}
