/*
 * Renders one item of a lazy filter-preset list by index. The label comes from items, and the item
 * is selected only when index equals selected. The thumbnail and selectedMark slots pass through
 * to EditorFilterPresetCard.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class PhotoFilterDrawerItemContent(
    private val items: List<String>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
    private val selectedMark: @Composable (Modifier) -> Unit,
    private val thumbnail: @Composable (Int, Modifier) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val label = items[index]
        EditorFilterPresetCard(
            label = label,
            selected = selected == index,
            onClick = remember(onSelect, index) {
                { onSelect(index) }
            },
            preview = { modifier -> thumbnail(index, modifier) },
            selectedMark = selectedMark,
        )
    }
}
