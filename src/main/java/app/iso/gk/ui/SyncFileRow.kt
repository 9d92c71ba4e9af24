/*
 * Shows one SyncFileTrace as a Compose view. bind stores the trace and which side to show in state
 * fields, and Content recomposes from them to draw that side's file name, folder, status and,
 * unless compact, a thumbnail. In compact mode the host calls EndpointArtwork to place the same
 * thumbnail in the endpoint artwork instead, and both paths share the Thumbnail decoder.
 */
package app.iso.gk.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.iso.gk.sync.SyncFilePreview
import app.iso.gk.sync.SyncFileTrace
import app.obvoto.shared.screens.SyncEndpointArtwork
import app.obvoto.shared.screens.SyncTransferFileContent
import java.io.File

/**
 * The file a sync is moving, shown at one endpoint of a folder pair (or in a history receipt):
 * its name, folder, status and a thumbnail. A [compact] row leaves the thumbnail to
 * [EndpointArtwork], which lays it over the endpoint's device icon.
 */
class SyncFileRow(context: Context, private val compact: Boolean = false) : AbstractComposeView(context) {
    /**
     * Snapshot state: each bind recomposes Content and EndpointArtwork, and a null trace draws
     * nothing.
     */
    private var trace by mutableStateOf<SyncFileTrace?>(null)
    private var source by mutableStateOf(false)
    private var receipt by mutableStateOf(false)

    /** [source] picks the sending side's path; a [receipt] also names the device of that side. */
    fun bind(trace: SyncFileTrace?, source: Boolean, receipt: Boolean = false) {
        this.trace = trace
        this.source = source
        this.receipt = receipt
    }

    @Composable
    fun EndpointArtwork(platform: @Composable (Modifier, Boolean) -> Unit) {
        val current = trace
        // The artwork gets the thumbnail only for a compact row with a trace, while Content draws
        // it only when not compact, so it never appears in both places.
        SyncEndpointArtwork(compact && current != null, { current?.let { Thumbnail(it, Modifier.size(48.dp)) } }, platform)
    }

    @Composable
    private fun Thumbnail(trace: SyncFileTrace, modifier: Modifier) {
        // Keyed by id and status, so the decode reruns when the file's status changes rather than
        // on every recomposition.
        val bitmap = remember(trace.id, trace.status) {
            runCatching {
                // Preview bytes stored under the trace's hash win. Otherwise the local preview
                // file is decoded at one eighth of each side, so 4000×3000 becomes 500×375. Any
                // exception leaves the bitmap null, and nothing is drawn.
                SyncFilePreview.bytes(trace.hash)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    ?: trace.localPreview()?.let { path ->
                        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 8 })
                    }
            }.getOrNull()
        } ?: return
        Image(bitmap.asImageBitmap(), File(trace.sourcePath).name, modifier, contentScale = ContentScale.Crop)
    }

    @Composable
    override fun Content() {
        val current = trace ?: return
        // source picks the sending side's path and, in a receipt, its device; other rows pass no
        // device.
        val path = if (source) current.sourcePath else current.destinationPath
        SyncTransferFileContent(
            device = if (receipt) (if (source) current.sourceDevice else current.destinationDevice) else null,
            name = File(path).name,
            path = File(path).parent.orEmpty(),
            status = current.status,
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp),
            showThumbnail = !compact,
        ) { Thumbnail(current, Modifier.size(56.dp)) }
    }
}
