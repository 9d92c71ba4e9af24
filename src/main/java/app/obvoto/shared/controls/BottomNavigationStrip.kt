/*
 * Draws a fixed-height bottom navigation bar of equal-width tabs from a list of entries. Each tab
 * gets at least 48 dp, and the tabs sit in a horizontally scrollable row so entries that don't fit
 * can be scrolled into view. Taps pass the entry id to onClick and long presses go to onCustomize.
 * Each tab shows its icon through the indicator slot, then a one-line label, and screen readers
 * get the entry's description.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun BottomNavigationStrip(
    entries: List<BottomNavigationEntry>,
    onClick: (String) -> Unit,
    onCustomize: (() -> Unit)?,
    icon: @Composable (BottomNavigationEntry) -> Unit,
    textStyle: TextStyle,
    background: Color,
    selectedBackground: Color,
    modifier: Modifier = Modifier,
    height: Dp = 76.dp,
    doubleTapEntryId: String? = null,
    onDoubleTap: (() -> Unit)? = null,
    indicator: @Composable (BottomNavigationEntry, @Composable () -> Unit) -> Unit = { _, content -> content() },
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .background(background)
            .semantics { contentDescription = "Bottom navigation" },
    ) {
        // Entries keep at least 48 dp each; the strip scrolls when they don't fit.
        val tabWidth = 48.dp
        val itemCount = entries.size
        val requiredWidth = tabWidth * itemCount
        // An unbounded width, such as inside another horizontal scroller, has no maxWidth to use,
        // so the row falls back to the exact width the tabs need.
        val rowWidth = if (constraints.hasBoundedWidth) maxWidth else requiredWidth
        // Example: five entries in 200 dp need 240 dp, so the content is 240 dp wide and scrolls
        // by 40 dp; three entries in 400 dp need 144 dp, so the content stays 400 dp and each tab
        // gets about 133 dp.
        val contentWidth = maxOf(rowWidth, requiredWidth)

        Row(
            modifier = Modifier
                .width(rowWidth)
                .fillMaxHeight()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This row takes the full content width so the weighted tabs split it evenly; the
            // outer row limits it to the visible width and scrolls it.
            Row(
                modifier = Modifier
                    .width(contentWidth)
                    .fillMaxHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                entries.forEach { entry ->
                    key(entry.id) {
                        // onDoubleClick stays null unless this entry is selected and its id equals
                        // doubleTapEntryId, so a null doubleTapEntryId never enables it; while it
                        // is set, combinedClickable waits to tell a single tap from a double tap
                        // before calling onClick.
                        val itemModifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(if (entry.selected) selectedBackground else Color.Transparent)
                            .combinedClickable(
                                enabled = entry.enabled,
                                role = Role.Tab,
                                onLongClick = onCustomize,
                                onDoubleClick = onDoubleTap.takeIf { entry.selected && entry.id == doubleTapEntryId },
                                onClick = { onClick(entry.id) },
                            )
                            .semantics(mergeDescendants = false) {
                                this.selected = entry.selected
                                contentDescription = entry.description
                            }

                        Column(
                            modifier = itemModifier,
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The default indicator just draws the icon; callers can pass one that
                            // wraps the icon in extra content.
                            indicator(entry) {
                                icon(entry)
                            }
                            Spacer(Modifier.height(8.dp))
                            // The label's semantics are cleared so screen readers use only the
                            // tab's contentDescription and don't read the text twice.
                            Text(
                                text = entry.label,
                                style = textStyle,
                                maxLines = 1,
                                minLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.clearAndSetSemantics { },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * id is both the composition key and the value passed to onClick; description falls back to label
 * when not given.
 */
data class BottomNavigationEntry(
    val id: String,
    val label: String,
    val selected: Boolean,
    val enabled: Boolean = true,
    val description: String = label,
    val detail: String? = null,
)
