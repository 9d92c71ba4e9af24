package app.obvoto.shared.controls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * The header a standalone tool surface renders.
 *
 * It is the shared [ScreenHeader] tuned for a full-screen tool surface: a
 * [MaterialTheme.typography].titleLarge title by default, a back [HeaderAction] followed by a
 * small gap, and a row of at least 56dp. [backLabel] is the label of the back action.
 */
@Composable
fun ToolPageHeader(
    title: String,
    onBack: () -> Unit,
    backIcon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    backLabel: String = "Back",
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The unnamed 0.dp compiles only because title, titleStyle and modifier sit at their own
    // positions in ScreenHeader, so it fills the fourth parameter; reordering those arguments
    // breaks that. The caller's modifier comes first, and the 56dp minimum is unaffected by the
    // horizontal-only padding.
    ScreenHeader(
        title = title,
        titleStyle = titleStyle,
        modifier = modifier.heightIn(min = 56.dp).padding(horizontal = 4.dp),
        // No extra spacing around the header row.
        0.dp,
        navigation = {
            HeaderAction(
                label = backLabel,
                onClick = onBack,
                icon = backIcon,
            )
            Spacer(Modifier.width(8.dp))
        },
        actions = actions,
    )
}
