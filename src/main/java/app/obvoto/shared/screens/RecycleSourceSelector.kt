/*
 * Filters and picks the Recycle Bin source and builds the purge confirmation text. A null
 * selection matches every recorded source. RecycleSourceTabs shows the choices as swipeable
 * section tabs and RecycleSourceSelector as a scrolling row of chips. Both report the chosen
 * choice's id through onSelect.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

/**
 * A null selection matches any recorded value, so ("a", null) gives true, while ("a", "b") gives
 * false.
 */
fun matchesRecycleSource(recorded: String?, selected: String?): Boolean = selected == null || recorded == selected

@Composable
fun RecycleSourceTabs(
    choices: List<RecycleSourceChoice>,
    selected: String?,
    onSelect: (String?) -> Unit,
    maxTabWidth: Dp,
    singleTabWidth: Dp,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
    accent: Color = MaterialTheme.colorScheme.primary,
) {
    if (choices.isEmpty()) return
    // This is -1 when no choice has the selected id, so getOrNull yields no title and the swipe
    // starts from index -1.
    val currentIndex = choices.indexOfFirst { it.id == selected }
    // Tabs report titles, so this map turns a title back into its id; if two choices share a
    // title, the later id wins and only one label shows.
    val sourceByTitle = choices.associate { it.title to it.id }
    // Width is 440dp for two choices, 600dp for three or more, or singleTabWidth for one, capped
    // by maxTabWidth; for example, three choices with a 500dp cap give 500dp.
    SectionTabs(
        labels = sourceByTitle.keys.toList(),
        selected = choices.getOrNull(currentIndex)?.title.orEmpty(),
        onSelect = remember(onSelect, sourceByTitle) { { title -> onSelect(sourceByTitle.getValue(title)) } },
        modifier = modifier
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .width(minOf(when (choices.size) { 1 -> singleTabWidth; 2 -> 440.dp; else -> 600.dp }, maxTabWidth))
            .adjacentTabSwipe(currentIndex, choices.size, PointerEventPass.Initial, onSelect = remember(onSelect, choices) { { index -> onSelect(choices[index].id) } }),
        style = textStyle,
        accent = accent,
        accessibilityLabel = remember { { title -> "Recycle source: $title" } },
    )
}

@Composable
fun RecycleSourceSelector(
    choices: List<RecycleSourceChoice>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is highlighted only when its id equals selected.
        choices.forEach { choice ->
            FilterChip(selected = selected == choice.id, onClick = { onSelect(choice.id) }, label = { Text(choice.title) }, modifier = Modifier.semantics { contentDescription = "Recycle source: ${choice.title}" })
        }
    }
}

fun recyclePurgeDescription(totalSize: String, names: List<String> = emptyList()): String =
    buildString {
        append("Total size: ")
        append(totalSize)
        append("\n")
        append("These items will be permanently removed from Recycle Bin and cannot be restored.")
        // Names go after a blank line, one per line; an empty list leaves only the size and
        // warning.
        if (names.isNotEmpty()) {
            append("\n\n")
            append(names.joinToString("\n"))
        }
    }
