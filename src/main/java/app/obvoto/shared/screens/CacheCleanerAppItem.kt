/*
 * Defines a cache inventory entry and the row that shows it. The whole row acts as one checkbox
 * toggle that reports the entry's id, and the caller updates selected.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** An app in the cache inventory; detail is its formatted cache size. */
data class CacheCleanerAppItem(
    val id: String,
    val label: String,
    val detail: String,
    val selected: Boolean,
    val enabled: Boolean = true,
)

/** One inventory row: the app's icon, name and size, and a checkbox; a tap reports the app id. */
@Composable
internal fun CacheCleanerAppItemContent(
    app: CacheCleanerAppItem,
    onApp: (String) -> Unit,
    style: CacheCleanerStyle,
    icon: @Composable (String) -> Unit,
) = Row(
    Modifier.fillMaxWidth()
        .toggleable(app.selected, app.enabled, Role.Checkbox) { onApp(app.id) }
        .padding(horizontal = 16.dp, vertical = 8.dp),
    Arrangement.spacedBy(12.dp),
    Alignment.CenterVertically,
) {
    // The icon slot receives the app id, so the caller decides how each app's icon is drawn.
    icon(app.id)
    Column(Modifier.weight(1f)) {
        BasicText(app.label, style = style.text)
        // The size line reuses the screen's text style at a smaller 13sp font.
        BasicText(app.detail, style = style.text.copy(fontSize = 13.sp))
    }
    // A null onCheckedChange leaves taps to the row's toggleable, so the row and box act as a
    // single control. enabled mirrors the row so both dim together.
    Checkbox(
        app.selected, null, enabled = app.enabled,
        colors = CheckboxDefaults.colors(checkedColor = style.primary, checkmarkColor = style.onPrimary, uncheckedColor = style.outline),
    )
}
