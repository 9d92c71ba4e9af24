/*
 * Keeps a ComposeView in step with the current music session. It observes
 * MusicPlaybackState.current for the activity's lifecycle, hides the view while the value is null,
 * and otherwise recomposes a round artwork button. The button spins while playing and opens the
 * music player activity when tapped.
 */
package app.iso.gk.ui.viewer

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.utils.MusicArtwork
import app.obvoto.shared.controls.FloatingMusicArtworkButton
import com.google.android.material.color.MaterialColors

/**
 * Mini-player over the main screen: a round artwork button shown while a music session runs
 * ([MusicPlaybackState]); it spins while playing and opens [MusicPlayerActivity].
 */
class FloatingMusicShortcut(private val activity: AppCompatActivity, private val view: ComposeView) {
    init {
        // Both theme colours are resolved once, at construction, and reused for every later
        // update.
        val surface = Color(MaterialColors.getColor(view, com.google.android.material.R.attr.colorSurfaceContainerHigh))
        val outline = Color(MaterialColors.getColor(view, com.google.android.material.R.attr.colorOutline))
        // Hidden until the first non-null session value arrives.
        view.visibility = View.GONE
        MusicPlaybackState.current.observe(activity) { now ->
            view.visibility = if (now == null) View.GONE else View.VISIBLE
            if (now == null) return@observe
            // The content is replaced on every emission, so title, artwork and rotation always
            // come from the latest value.
            view.setContent {
                val bytes = now.artwork
                // Keyed on the byte array, so decoding reruns only when the artwork changes.
                // Missing or undecodable bytes fall back to a drawable chosen by the session key.
                val artwork = remember(bytes) {
                    bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()?.let(::BitmapPainter)
                } ?: painterResource(MusicArtwork.resource(now.key))
                FloatingMusicArtworkButton(
                    title = now.title,
                    artwork = artwork,
                    rotating = now.playing,
                    surface = surface,
                    outline = outline,
                    onOpen = ::open,
                    modifier = Modifier.padding(16.dp).size(56.dp),
                )
            }
        }
    }

    private fun open() {
        activity.startActivity(Intent(activity, MusicPlayerActivity::class.java))
    }
}
