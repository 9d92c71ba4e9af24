/*
 * Renders a full-width tappable text row that shows a label followed by an up or down chevron,
 * depending on `expanded`. Tapping calls `onToggle`, and the caller must flip `expanded` for the
 * chevron and the announced state to change.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Modifier order matters. `heightIn` guarantees a 48dp touch target. `clickable` comes before
 * `padding`, so the padded edges are tappable too. `wrapContentHeight` centers the text vertically
 * within that height.
 */
@Composable
fun NotebookDisclosure(
    label: String, expanded: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall,
) = Text(
    "$label  ${if (expanded) "⌃" else "⌄"}", modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button, onClick = onToggle)
        .semantics(mergeDescendants = false) {
            // The description is the label alone, so the chevron glyph is not read aloud. For
            // example, label "Archive" with `expanded` true displays "Archive  ⌃" but announces
            // "Archive" and "Expanded".
            contentDescription = label; stateDescription = if (expanded) "Expanded" else "Collapsed"
        }.wrapContentHeight(Alignment.CenterVertically).padding(horizontal = 20.dp), style = textStyle,
)
