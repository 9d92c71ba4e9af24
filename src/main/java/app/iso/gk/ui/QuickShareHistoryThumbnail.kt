/*
 * Renders a 36dp thumbnail for a quick-share history entry, loading the preview file through Glide
 * only when its extension is in thumbnailExtensions and otherwise showing an icon. Glide delivers
 * into a CustomTarget whose callbacks swap the AndroidDrawablePainter held in Compose state and
 * set a failure flag. The load restarts when the context, preview path or pixel size changes, and
 * is cleared in onDispose. The fallback icon comes from the DocumentKind for the entry's state
 * name.
 */
package app.iso.gk.ui

import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R
import app.iso.gk.utils.DocumentKind
import app.obvoto.shared.controls.QuickShareFileThumbnail
import app.obvoto.shared.screens.QuickShareHistoryFile
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File

@Composable
fun QuickShareHistoryThumbnail(
    file: QuickShareHistoryFile,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Coerced to at least 1 pixel so the target size stays positive; at density 2.0, 36dp gives
    // 72px.
    val sizePx = with(density) { 36.dp.roundToPx() }.coerceAtLeast(1)
    // Keyed on preview and size, so a new file starts with no painter and no failure.
    var thumbnailPainter by remember(file.preview, sizePx) { mutableStateOf<AndroidDrawablePainter?>(null) }
    var thumbnailFailed by remember(file.preview, sizePx) { mutableStateOf(false) }

    DisposableEffect(context, file.preview, sizePx) {
        val image = file.preview.takeIf { it.isNotBlank() }?.let(::File)
        // The lowercase comparison lets "IMG.JPG" match.
        if (image == null || image.extension.lowercase() !in thumbnailExtensions) {
            onDispose { }
        } else {
            val glide = Glide.with(context)
            val target = object : CustomTarget<Drawable>(sizePx, sizePx) {
                private fun replace(drawable: Drawable?) {
                    // The old painter is closed before every swap.
                    thumbnailPainter?.close()
                    thumbnailPainter = drawable?.let(::AndroidDrawablePainter)
                }
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    thumbnailFailed = false
                    replace(resource)
                }
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    thumbnailFailed = true
                    replace(null)
                }
                override fun onLoadCleared(placeholder: Drawable?) {
                    replace(null)
                }
                override fun onStart() {
                    thumbnailPainter?.start()
                }
                override fun onStop() {
                    thumbnailPainter?.stop()
                }
            }
            glide.load(image).centerCrop().into(target)
            // Clearing cancels a pending load and releases the painter through onLoadCleared.
            onDispose { glide.clear(target) }
        }
    }
    // A failed load shows the generic text icon.
    val kind = if (thumbnailFailed) null else DocumentKind.of(null, file.state.name)
    QuickShareFileThumbnail(
        thumbnailPainter,
        painterResource(kind?.icon ?: R.drawable.ic_file_text),
    )
}

private val thumbnailExtensions = setOf(
    "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "mp4", "mkv", "mov", "webm", "3gp"
)
