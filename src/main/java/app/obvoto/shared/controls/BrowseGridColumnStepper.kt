/*
 * Shows the browse grid's column count in a CenteredStepper, labelling -1 as "List" and any other
 * value as its number, styling it from the theme at a fixed width, and passing each step straight
 * back through onStep.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun BrowseGridColumnStepper(
    columns: Int,
    maximum: Int,
    enabled: Boolean = true,
    onStep: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // -1 stands for the list layout and is the lowest step.
    CenteredStepper(
        if (columns == -1) "List" else columns.toString(),
        columns,
        -1,
        maximum,
        enabled,
        "grid columns",
        MaterialTheme.typography.labelLarge.copy(color = colors.onSurface),
        MaterialTheme.typography.headlineSmall.copy(color = colors.primary),
        colors.surfaceVariant,
        colors.outline,
        modifier = Modifier.width(136.dp),
        onStep = onStep,
    )
}
