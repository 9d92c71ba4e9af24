/*
 * Draws a horizontal strip of fixed-size toggle cards, one for each entry in
 * SyncContentCategories.items that passes the optional visibleKeys filter. Each card's on/off
 * state is read from flags on every composition, and no local copy is kept. A tap therefore only
 * reports the new value through onChange, and the card changes colour only after the caller passes
 * back updated flags. Colours come from the Material colour scheme, and the icon slot is drawn in
 * the same tint as the label.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.iso.gk.sync.SyncContentCategories

/**
 * Row of sync-category toggle cards.
 *
 * [flags] supplies each category's current on/off state by key, falling back to
 * [SyncContentCategories.defaultEnabled] when absent; [onChange] is invoked with the new state.
 * [saving] disables every card's toggle. [labelStyle] is the base style for each card's label.
 * [visibleKeys] restricts the strip to just those categories; `null` shows every defined category.
 *
 * [BoxWithConstraints] is used so the horizontal scroll is only applied when the incoming
 * width is bounded.
 */
@Composable
fun SyncContentCategoryStrip(
    flags: Map<String, Boolean>,
    saving: Boolean,
    labelStyle: TextStyle,
    onChange: (key: String, enabled: Boolean) -> Unit,
    visibleKeys: Set<String>? = null,
    icon: @Composable (key: String, tint: Color) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // The scroll position is remembered across recompositions, but it is only attached when the
    // width is bounded.
    val scroll = rememberScrollState()

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // With a bounded width the row fills the available width and scrolls horizontally, so
        // cards that do not fit can be scrolled to instead of being squeezed.
        val scrollBase = if (constraints.hasBoundedWidth) {
            Modifier
                .fillMaxWidth()
                .horizontalScroll(scroll)
        } else {
            // With an unbounded width the row takes the natural width of all its cards and does
            // not scroll.
            Modifier
        }

        Row(
            modifier = scrollBase
                .semantics(mergeDescendants = false) {
                    // mergeDescendants = false keeps each card as its own accessibility node under
                    // this group label.
                    contentDescription = "What syncs with this device"
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cards follow the order of SyncContentCategories.items. Keys in visibleKeys that
            // match no category are ignored, and an empty set leaves the row empty.
            SyncContentCategories.items.forEach { category ->
                if (visibleKeys != null && category.key !in visibleKeys) return@forEach
                // Keying by category key ties each card's composition to its category, so adding
                // or removing cards through visibleKeys does not shift state onto a neighbouring
                // card.
                key(category.key) {
                    // An explicit entry wins over the default. For example, flags[k] = false shows
                    // the card as off even if defaultEnabled(k) is true, and a missing key falls
                    // back to defaultEnabled.
                    val enabled = flags[category.key] ?: SyncContentCategories.defaultEnabled(category.key)
                    val bg = if (enabled) scheme.primaryContainer else scheme.surfaceVariant
                    val fg = if (enabled) scheme.onPrimaryContainer else scheme.onSurfaceVariant
                    // clip comes before background and toggleable, so the fill and the press
                    // indication follow the rounded corners. padding comes after toggleable, so
                    // the whole 100×92 card is the touch target.
                    Column(
                        modifier = Modifier
                            .size(100.dp, 92.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bg)
                            .toggleable(
                                value = enabled,
                                enabled = !saving,
                                role = Role.Switch,
                                onValueChange = { onChange(category.key, it) },
                            )
                            .semantics(mergeDescendants = false) {
                                contentDescription = "${category.title} sync"
                            }
                            .padding(horizontal = 6.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The icon gets the same foreground tint as the label, so both switch
                        // colour together with the enabled state.
                        icon(category.key, fg)
                        Spacer(Modifier.height(6.dp))
                        // The card size is fixed, so titles are limited to two centred lines.
                        BasicText(
                            text = category.title,
                            style = labelStyle.copy(color = fg, textAlign = TextAlign.Center),
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}
