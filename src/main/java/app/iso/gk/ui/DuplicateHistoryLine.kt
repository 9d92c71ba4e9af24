/*
 * Renders the string at an index of the held list as a text row with vertical padding, for use as
 * an item inside a lazy list.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DuplicateHistoryLine(private val items: List<String>) {
    @Composable
    fun LazyItemScope.Line(index: Int) {
        Text(items[index], modifier = Modifier.padding(vertical = 10.dp))
    }
}
