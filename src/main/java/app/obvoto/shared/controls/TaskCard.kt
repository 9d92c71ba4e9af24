/*
 * Renders a task as a column: a summary row with an optional thumbnail, an optional dimmed info
 * line, then caller-supplied link, editor and detail slots. The caller owns every piece of state:
 * `done` and `expanded` are passed in, and changes go back only through the callbacks.
 * `TaskDetailActions` lays out edit, attach and more buttons in a row. `LinkActions` shows one
 * link label with open and copy buttons. Each button carries a spoken content description.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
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

@Composable
fun TaskCard(
    title: String,
    done: Boolean,
    expanded: Boolean,
    enabled: Boolean,
    onDone: (Boolean) -> Unit,
    onExpand: () -> Unit,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    info: String = "",
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 17.sp),
    thumbnail: (@Composable () -> Unit)? = null,
    links: @Composable () -> Unit = {},
    editor: @Composable () -> Unit = {},
    details: @Composable () -> Unit = {},
) {
    androidx.compose.foundation.layout.Column(modifier) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            // `weight(1f)` gives the summary all the row width left after the optional thumbnail.
            TaskSummary(
                text = title,
                done = done,
                expanded = expanded,
                enabled = enabled,
                onDone = onDone,
                onExpand = onExpand,
                onEdit = onEdit,
                modifier = Modifier.weight(1f),
                textStyle = textStyle,
            )
            if (thumbnail != null) {
                // The thumbnail slot is sized to 44dp with an 8dp gap, and takes no space when it
                // is null.
                Box(Modifier.padding(start = 8.dp).size(44.dp)) { thumbnail() }
            }
        }
        // An empty `info` string skips the line entirely; otherwise it is drawn at 12sp and
        // indented 48dp from the start.
        if (info.isNotEmpty()) {
            val infoStyle = textStyle.copy(fontSize = 12.sp)
            // When the style has no color of its own, the ambient content color is used, so the
            // 75% alpha below is applied to a concrete color.
            val color = if (textStyle.color == androidx.compose.ui.graphics.Color.Unspecified) {
                androidx.compose.material3.LocalContentColor.current
            } else textStyle.color
            Text(
                text = info,
                modifier = Modifier.padding(start = 48.dp, bottom = 10.dp),
                color = color.copy(alpha = .75f),
                style = infoStyle,
            )
        }
        // The slots compose in the order links, editor, details. Links and details appear only
        // when expanded, while the editor is composed in both states.
        if (expanded) links()
        editor()
        if (expanded) details()
    }
}

@Composable
fun TaskDetailActions(
    onEdit: () -> Unit,
    onAttach: () -> Unit,
    onMore: () -> Unit,
    attachIcon: @Composable () -> Unit,
) {
    // The row fills the width and aligns its buttons to the end; horizontal scrolling keeps every
    // button reachable when they are wider than the screen.
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        Arrangement.End,
        Alignment.CenterVertically,
    ) {
        OutlinedButton(onEdit, modifier = Modifier.semantics { contentDescription = "Edit task" }) { Text("Edit") }
        IconButton(
            onAttach,
            Modifier.size(48.dp).semantics { contentDescription = "Attach to task" },
        ) { attachIcon() }
        OutlinedButton(onMore, modifier = Modifier.semantics { contentDescription = "More task actions" }) { Text("More") }
    }
}

@Composable
fun LinkActions(
    label: String,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    androidx.compose.foundation.layout.Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width with a 48dp minimum height, centred vertically. It
        // is kept to one ellipsized line so a long link cannot push the two buttons off the row.
        Text(
            label,
            Modifier.weight(1f).heightIn(min = 48.dp).wrapContentHeight(Alignment.CenterVertically)
                .semantics { contentDescription = "Link $label" },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = textStyle,
        )
        OutlinedButton(onOpen, modifier = Modifier.semantics { contentDescription = "Open link $label" }) { Text("Open") }
        OutlinedButton(onCopy, modifier = Modifier.semantics { contentDescription = "Copy link $label" }) { Text("Copy") }
    }
}
