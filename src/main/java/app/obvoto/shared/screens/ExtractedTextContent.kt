/*
 * Renders a sheet-style panel for extracted text: a header with icon, title, stats and close
 * button, then a height-capped scrollable text area, then share and copy buttons. Every string,
 * color, icon and callback comes from the caller. The only state kept here is the remembered
 * scroll position and close-button semantics lambda. Icons are slots that receive a sizing
 * Modifier, so the caller picks what is drawn while this code fixes its size.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Extracted-text content: title row, scrollable selectable text and share/copy actions. */
@Composable
fun ExtractedTextContent(
    title: String,
    stats: String,
    text: String,
    maxTextHeight: Dp,
    colors: ExtractedTextColors,
    closeLabel: String,
    shareLabel: String,
    copyLabel: String,
    onClose: () -> Unit,
    onShare: () -> Unit,
    onCopy: () -> Unit,
    titleIcon: @Composable (Modifier) -> Unit,
    closeIcon: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
) {
    val cardShape = RoundedCornerShape(12.dp)
    val buttonShape = RoundedCornerShape(20.dp)
    // Keyed on closeLabel, so the same lambda is reused across recompositions and rebuilt only
    // when the label changes, keeping the spoken name current.
    val closeSemantics: SemanticsPropertyReceiver.() -> Unit = remember(closeLabel) {
        { contentDescription = closeLabel }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Centered 36 by 4 dp bar drawn in colors.handle; it has no click or drag handling of its
        // own.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 36.dp, height = 4.dp)
                .background(colors.handle, RoundedCornerShape(2.dp)),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            titleIcon(Modifier.size(28.dp))
            // weight(1f) gives the title and stats whatever width remains after the 28 dp icon and
            // the close button, so a long title wraps instead of pushing the close button out of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = colors.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = stats,
                    color = colors.secondaryText,
                    fontSize = 13.sp,
                )
            }
            // The button shows only an icon, so its accessible name comes from closeLabel through
            // this semantics block; mergeDescendants is false, so children's semantics are not
            // folded into it.
            IconButton(
                onClick = onClose,
                modifier = Modifier.semantics(mergeDescendants = false, properties = closeSemantics),
            ) {
                closeIcon(Modifier.size(24.dp))
            }
        }

        // weight(1f, fill = false) lets the box shrink when the parent's height is limited but
        // never stretch past its content, and heightIn caps it at maxTextHeight. For example, with
        // a 300 dp cap and text needing 800 dp, the box stays 300 dp and the rest scrolls.
        // Background and border come before verticalScroll, so they stay still, while the padding
        // after it moves with the text.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .heightIn(max = maxTextHeight)
                .background(colors.card, cardShape)
                .border(1.dp, colors.outline, cardShape)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            // Lets the user select and copy part of the text, separately from the Copy button,
            // which gets the whole text through onCopy.
            SelectionContainer {
                Text(
                    text = text,
                    color = colors.text,
                    fontSize = 15.sp,
                    lineHeight = 21.sp,
                )
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight(1f), so they split the row equally around the 16 dp gap.
            // Share is outlined and Copy is filled with the primary colors.
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = buttonShape,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
                border = BorderStroke(1.dp, colors.outline),
            ) {
                Text(shareLabel)
            }
            Button(
                onClick = onCopy,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                ),
            ) {
                Text(copyLabel)
            }
        }
    }
}
