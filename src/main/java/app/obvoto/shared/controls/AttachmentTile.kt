package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One attachment link row: fixed `250.dp × 80.dp` card with a leading thumbnail slot, click-to-open name label, and
 * trailing `×` button.
 *
 * **Slot contract.** The caller supplies the leading thumbnail by passing a `@Composable` lambda; the slot owns a
 * centered `size(48.dp)` `Box`, letting the lambda fill it however it needs.
 *
 * **Behavior.** `onOpen` is wired to the row's `clickable`; `onRemove` to the trailing button.
 *
 * **Accessibility.** Row `clickable` carries `contentDescription = "Open $name"`; the `×` button carries
 * `contentDescription = "Remove attachment link: $name"`.
 *
 * The label defaults to `MaterialTheme.typography.bodySmall` at `13.sp`; callers may override it through [textStyle].
 */
@Composable
fun AttachmentTile(
    name: String,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
    thumbnail: @Composable () -> Unit,
) {
    // Caller modifiers come first and clickable comes before padding, so the whole 250 × 80 card
    // responds to taps. Content gets 232 × 68 dp after padding of 12 + 6 horizontal and 6 + 6
    // vertical.
    Row(
        modifier = modifier
            .width(250.dp)
            .height(80.dp)
            .clickable(onClick = onOpen)
            .semantics { contentDescription = "Open $name" }
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) { thumbnail() }
        Spacer(Modifier.width(8.dp))
        // Weight gives the label whatever is left of the content width: 232 − 48 − 8 − 48 = 128
        // dp. Longer names wrap once and then end in an ellipsis.
        Text(
            text = name,
            style = textStyle,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Zero content padding keeps the × glyph from being squeezed inside the 48 dp square. The
        // button handles its own taps, so pressing it does not also fire onOpen.
        OutlinedButton(
            onClick = onRemove,
            contentPadding = PaddingValues(0.dp),
            modifier = Modifier
                .size(48.dp)
                .semantics { contentDescription = "Remove attachment link: $name" },
        ) { Text("×", style = MaterialTheme.typography.bodyMedium) }
    }
}

/**
 * Horizontal row of [AttachmentTile]s, `80.dp` high and filling the available width.
 *
 * The strip is generic so each caller projects its own entries through a stable [key] (id), the displayed [name],
 * the two click handlers and the [thumbnail] slot.
 */
@Composable
fun <T> AttachmentStrip(
    entries: List<T>,
    key: (T) -> String,
    name: (T) -> String,
    onOpen: (T) -> Unit,
    onRemove: (T) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
    thumbnail: @Composable (T) -> Unit,
) {
    // Height matches the fixed 80 dp tile, and tiles sit edge to edge with no spacing.
    LazyRow(modifier = modifier.fillMaxWidth().height(80.dp)) {
        // Keys must be unique across entries, since LazyRow rejects duplicate keys. They let each
        // tile follow its entry when the list is reordered or shrinks.
        items(
            count = entries.size,
            key = { key(entries[it]) },
        ) { idx ->
            val entry = entries[idx]
            AttachmentTile(
                name = name(entry),
                onOpen = { onOpen(entry) },
                onRemove = { onRemove(entry) },
                textStyle = textStyle,
                thumbnail = { thumbnail(entry) },
            )
        }
    }
}
