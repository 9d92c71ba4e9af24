/*
 * Lays out an editor header as one row: a back action at the start, a column with a title line and
 * a profile line that takes the remaining width, and caller-supplied trailing content at the end.
 * Tapping the title calls onRename, and a title too wide for its space scrolls as a marquee.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Editor title header with a back action, a single-line marquee title that can be tapped to rename,
 * a single-line profile text, and trailing actions.
 */
@Composable
fun TodoEditorHeader(
    title: String,
    profile: String,
    onBack: () -> Unit,
    onRename: () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge.copy(
        fontSize = 21.sp,
        fontWeight = FontWeight.Bold,
    ),
    profileStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(
        fontSize = 12.sp,
    ),
    backIcon: @Composable () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The row is at least 72dp tall, and its children are centred vertically so the back action
    // and trailing actions line up with the two-line text block.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(start = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderAction("Back", onBack, icon = backIcon)
        // weight(1f) gives this column only the width left after the back action and the trailing
        // content, so a long title cannot push the trailing actions out of view.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With maxLines = 1, an overflowing title scrolls, and Int.MAX_VALUE iterations keeps
            // it repeating. Because of fillMaxWidth, the whole column width is the rename tap
            // target.
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .basicMarquee(iterations = Int.MAX_VALUE)
                    .clickable(onClick = onRename)
                    .semantics { contentDescription = "List name" },
                maxLines = 1,
                style = titleStyle,
            )
            // The profile line has no marquee and no click, so overflow beyond one line is
            // clipped.
            Text(
                text = profile,
                maxLines = 1,
                style = profileStyle,
            )
        }
        // The trailing content runs in RowScope, so callers can use weight or align on its
        // children.
        trailing()
    }
}
