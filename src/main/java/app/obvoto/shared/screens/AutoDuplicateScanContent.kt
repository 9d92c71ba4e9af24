/*
 * Renders a settings panel with an optional title, two toggles for scanning for duplicates after a
 * move or a copy, and two notes. It holds no state of its own: it shows the passed move and copy
 * flags and reports each toggle change through onChange. The caller must store the new value and
 * recompose with it for the toggle to change.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

@Composable
fun AutoDuplicateScanContent(
    move: Boolean,
    copy: Boolean,
    onChange: (Boolean, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    toggleStyle: TextStyle = MaterialTheme.typography.bodyLarge,
    showTitle: Boolean = true,
) {
    Column(modifier.fillMaxWidth()) {
        // When showTitle is false the heading is left out, and the toggles start at the top of the
        // column.
        if (showTitle) {
            BasicText(
                "Auto Duplicate Scan",
                Modifier.padding(bottom = 20.dp),
                style = textStyle.copy(fontSize = 22.sp),
            )
        }
        // Each pair links a label to the flag it shows; false selects move and true selects copy.
        // The toggle's reported value goes through as the second argument, so switching Copy on
        // calls onChange(true, true).
        listOf(false to "Move", true to "Copy").forEach { (isCopy, label) ->
            SettingsToggleRow(
                "Scan for duplicates after $label",
                if (isCopy) copy else move,
                true,
                toggleStyle,
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.onPrimary,
                MaterialTheme.colorScheme.surfaceVariant,
                MaterialTheme.colorScheme.onSurfaceVariant,
                MaterialTheme.colorScheme.outline,
                Modifier.padding(vertical = 10.dp),
                48.dp,
            ) { onChange(isCopy, it) }
        }
        // The copy call overrides only the font size, so the caller's textStyle still supplies the
        // other attributes.
        BasicText(
            "After a move, copy, or Auto Organize move, scan the destination for duplicates. Each transfer queues its folders and waits until transfers finish. Review the results in Duplicates; files are never automatically deleted.",
            Modifier.padding(vertical = 20.dp),
            style = textStyle.copy(fontSize = 15.sp),
        )
        BasicText(
            "The Duplicates master switch overrides this automation. Turning an option off clears its pending automation requests; scans already queued remain available in Duplicates.",
            style = textStyle.copy(fontSize = 13.sp),
        )
    }
}
