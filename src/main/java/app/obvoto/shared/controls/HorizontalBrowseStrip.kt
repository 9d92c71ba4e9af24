/*
 * Two composables for browsing: a generic horizontal lazy row whose whole state is rebuilt when
 * its parent identity changes, and a folder shortcut chip. In the chip, the outer Box takes clicks
 * and accessibility semantics, while the inner Surface draws the press feedback. They are tied
 * together by one shared interaction source.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One keyed horizontal lazy row. The spacing between items comes from [gap]; the whole row is
 * keyed by [parentIdentity].
 */
@Composable
fun <T> HorizontalBrowseStrip(
    entries: List<T>,
    parentIdentity: Any?,
    itemKey: (T) -> Any,
    gap: Dp,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit
) {
    // When parentIdentity changes, the LazyRow and its remembered state, such as scroll position,
    // are discarded and rebuilt, so a new parent starts at the first item; null is an accepted
    // identity.
    key(parentIdentity) {
        LazyRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(gap)
        ) {
            // itemKey must give each entry a distinct key, or LazyRow rejects the list; stable
            // keys keep item state across reorders. The gap goes only between items, so three
            // entries get two gaps.
            items(entries, key = itemKey) {
                content(it)
            }
        }
    }
}

/** Low-emphasis focusable folder shortcut with one click target and a single-line label. */
@Composable
fun BrowseFolderShortcut(
    label: String,
    onClick: () -> Unit,
    textStyle: TextStyle,
    borderColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 18.dp,
    borderWidth: Dp = 1.dp,
    minimumWidth: Dp = 64.dp,
    horizontalPadding: Dp = 16.dp,
    insetTop: Dp = 6.dp,
    insetBottom: Dp = 6.dp
) {
    // Remembered so one source survives recomposition; the clickable emits into it and the
    // Surface's indication reads from it.
    val interactions = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(cornerRadius)
    // Padding comes after clickable, so the insets are inside the touch area: by default the
    // target is 12dp taller than the visible chip. The label text merges into this single button
    // node.
    Box(
        modifier = modifier
            .widthIn(min = minimumWidth)
            .clickable(
                interactionSource = interactions,
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .semantics(mergeDescendants = true) { contentDescription = "Go to subfolder $label" }
            .padding(top = insetTop, bottom = insetBottom),
        contentAlignment = Alignment.Center
    ) {
        // Because the clickable passes a null indication, only this Surface shows press feedback,
        // clipped to the rounded shape and not the inset area.
        Surface(
            modifier = Modifier
                .widthIn(min = minimumWidth)
                .clip(shape)
                .indication(interactions, LocalIndication.current),
            shape = shape,
            color = backgroundColor,
            border = BorderStroke(borderWidth, borderColor)
        ) {
            // maxLines = 1 keeps long labels from wrapping; excess text is cut.
            Box(
                modifier = Modifier.fillMaxHeight().padding(horizontal = horizontalPadding),
                contentAlignment = Alignment.Center
            ) { BasicText(label, style = textStyle, maxLines = 1) }
        }
    }
}
