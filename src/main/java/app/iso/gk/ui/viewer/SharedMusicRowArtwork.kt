/*
 * Shows a music row's artwork by loading it with Glide into a Compose painter, with a bundled
 * audio-track icon until an image arrives. SharedMusicRowArtwork draws nothing for a null source.
 * Otherwise it asks rememberMusicArtworkPainter for a painter. That function starts a request
 * inside a DisposableEffect whose target writes each loaded drawable into remembered state, which
 * recomposes the row. Disposal clears the request and closes the current painter.
 */
package app.iso.gk.ui.viewer

import android.graphics.drawable.Drawable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.iso.gk.R
import app.iso.gk.ui.AndroidDrawablePainter
import app.iso.gk.utils.MusicArtwork
import app.obvoto.shared.controls.MusicArtworkImage

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

@Composable
fun SharedMusicRowArtwork(
    source: MusicArtwork.Source?,
    cornerRadius: Dp = 0.dp,
) {
    // A null source returns before anything is drawn, so there is not even a placeholder icon.
    val artwork = source ?: return
    val artworkPainter = rememberMusicArtworkPainter(artwork)
        ?: painterResource(R.drawable.ic_audiotrack)
    MusicArtworkImage(
        painter = artworkPainter,
        cornerRadius = cornerRadius,
        contentDescription = null,
    )
}

@Composable
fun rememberMusicArtworkPainter(source: MusicArtwork.Source, pixels: Int = 256): Painter? {
    val context = LocalContext.current
    // The state is keyed on source and pixels, so a new source starts empty instead of showing the
    // previous artwork.
    val painter = remember(source, pixels) { mutableStateOf<AndroidDrawablePainter?>(null) }
    DisposableEffect(context, source, pixels) {
        val requestManager = Glide.with(context)
        val target =
            object : CustomTarget<Drawable>(pixels, pixels) {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?,
                ) {
                    // The thumbnail and then the full image can each arrive here, so the older
                    // painter is closed before it is replaced.
                    painter.value?.close()
                    painter.value = AndroidDrawablePainter(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    painter.value?.close()
                    painter.value = null
                }
            }
        val request =
            requestManager
                .load(source.model)
                .override(pixels, pixels)
                .centerCrop()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .let { loadRequest ->
                    if (source.model == source.fallback) {
                        loadRequest
                    } else {
                        // The fallback artwork is shown while loading and when loading fails.
                        val fallbackRequest =
                            requestManager
                                .load(source.fallback)
                                .override(pixels, pixels)
                                .centerCrop()
                                .dontAnimate()
                        // The clone gives thumbnail and error separate builders instead of one
                        // shared request object.
                        loadRequest.thumbnail(fallbackRequest.clone()).error(fallbackRequest)
                    }
                }
        request.into(target)
        onDispose {
            // Clearing the target stops a late result from writing state after the effect ends.
            // The effect restarts when context, source or pixels change.
            requestManager.clear(target)
            painter.value?.close()
        }
    }
    return painter.value
}
