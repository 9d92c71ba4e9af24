/*
 * Draws a horizontally scrolling bar of numbered section chips, followed by an add chip and a
 * remove chip. TextSectionSelection supplies how many sections exist and which one is selected.
 * The bar never changes that state itself: taps are reported through onSelect, onAdd and onRemove,
 * and the caller updates the selection and recomposes. Every chip is drawn by TextSectionChip, so
 * all chips share one size, shape and font size.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TextSectionsBar(
    selection: TextSectionSelection,
    enabled: Boolean,
    textStyle: TextStyle,
    surface: Color,
    accent: Color,
    onSelect: (Int) -> Unit,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The section chips sit in their own selectableGroup so accessibility services treat them
        // as one set of tabs, separate from the add and remove buttons.
        Row(
            modifier = Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With a count of zero no section chips are drawn. Labels are one-based, so index 0
            // shows "1".
            for (index in 0 until selection.count) {
                val selected = index == selection.selectedIndex
                // Each chip position keeps its own requester across recompositions, so the effect
                // below can scroll that particular chip.
                val requester = remember { BringIntoViewRequester() }
                // Scroll the newly selected chip into view.
                LaunchedEffect(selected) { if (selected) requester.bringIntoView() }
                // The selected chip swaps colours: accent becomes the background and surface
                // becomes the text colour.
                TextSectionChip(
                    label = (index + 1).toString(),
                    background = if (selected) accent else surface,
                    style = textStyle.copy(color = if (selected) surface else textStyle.color),
                    modifier = Modifier
                        .bringIntoViewRequester(requester)
                        .semantics(mergeDescendants = false) {
                            contentDescription = "Text section ${index + 1}"
                        }
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { onSelect(index) },
                        ),
                )
            }
        }
        // The add chip checks only enabled. No upper limit on the section count is enforced here.
        TextSectionChip(
            label = "+",
            background = surface,
            style = textStyle,
            modifier = Modifier.semantics(mergeDescendants = false) {
                contentDescription = "Add text section"
            }.clickable(enabled = enabled, role = Role.Button, onClick = onAdd),
        )
        // Removing is refused when only one section remains, so the bar never offers to delete the
        // last section.
        val canRemove = enabled && selection.count > 1
        val alpha = if (canRemove) 1f else 0.35f
        TextSectionChip(
            label = "×",
            background = surface.copy(alpha = alpha),
            style = textStyle.copy(color = textStyle.color.copy(alpha = alpha)),
            modifier = if (canRemove) {
                // Here clickable needs no enabled flag, because canRemove already includes it.
                Modifier.clickable(role = Role.Button, onClick = onRemove).semantics(mergeDescendants = false) {
                    contentDescription = "Remove selected text section"
                }
            } else {
                // When removal is not allowed, the child semantics are replaced rather than
                // dropped. Screen readers still find the remove button but hear it announced as
                // disabled.
                Modifier.clearAndSetSemantics {
                    contentDescription = "Remove selected text section"
                    role = Role.Button
                    disabled()
                }
            },
        )
    }
}

@Composable
private fun TextSectionChip(
    label: String,
    background: Color,
    style: TextStyle,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    // The chip is a fixed 48dp square. Clipping comes before background so the fill gets the
    // rounded corners. The caller's modifier is applied last, so its click and selection handling
    // sit inside the clipped shape.
    Box(
        modifier = Modifier.size(48.dp).clip(shape).background(background).then(modifier),
        contentAlignment = Alignment.Center,
    ) { BasicText(label, style = style.copy(fontSize = 12.sp)) }
}
