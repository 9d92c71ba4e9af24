package app.obvoto.shared.controls

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One Quick Share file row: a 36dp thumbnail slot, a name + progress-bar column that shares
 * whatever width is left, and a 110dp status / byte-readout column. The row is clickable
 * only when [onOpen] is present.
 */
@Composable
fun QuickShareFileRow(
    state: QuickShareFileState,
    onOpen: (() -> Unit)?,
    modifier: Modifier = Modifier,
    thumbnail: @Composable () -> Unit,
) {
    // Without a handler no clickable modifier is added, so the row gets no ripple and no "Open
    // file" action for accessibility services.
    val clickMod =
        if (onOpen != null) Modifier.clickable(onClickLabel = "Open file", onClick = onOpen)
        else Modifier
    // The click area sits before the padding, so the 8dp vertical padding is part of the touch
    // target.
    Row(
        modifier = modifier.fillMaxWidth().then(clickMod).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading slot -- fixed 36dp geometry.
        Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) { thumbnail() }
        // Middle column -- shares whatever width is left via weight so the name ellipsizes
        // on a single line.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // MiddleEllipsis keeps both the start and the end of a long name visible on its single
            // line.
            Text(
                text = state.name,
                fontSize = 14.sp,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
            Box(
                modifier = Modifier.fillMaxWidth().height(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The lambda reads progress while drawing, so updates redraw the bar without
                // recomposing the row; values are expected in 0..1.
                LinearProgressIndicator(
                    progress = { state.progress },
                    modifier =
                        Modifier.fillMaxWidth().semantics {
                            // Includes the file name so several rows' bars can be told apart by
                            // screen readers.
                            contentDescription = "${state.name} transfer progress"
                        },
                )
            }
        }
        // Trailing status/size column -- fixed 110dp.
        Text(
            text = state.status + "\n" + state.sizes,
            modifier = Modifier.width(110.dp).padding(start = 8.dp),
            fontSize = 11.sp,
        )
    }
}

/**
 * Leading-thumbnail composable: decoded [preview] cropped to fill, or -- when [preview]
 * is null -- [fileIcon] with [fileIconTint] applied as a [ColorFilter].
 */
@Composable
fun QuickShareFileThumbnail(
    preview: Painter?,
    fileIcon: Painter,
    fileIconTint: Color = Color.Unspecified,
) {
    val painter = preview ?: fileIcon
    // The tint applies only to the fallback icon, never to a preview; Unspecified keeps the icon's
    // own colors.
    val tintFilter =
        if (preview == null && fileIconTint != Color.Unspecified)
            ColorFilter.tint(fileIconTint)
        else null
    // Decorative image; the row's text already names the file.
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        colorFilter = tintFilter,
    )
}
