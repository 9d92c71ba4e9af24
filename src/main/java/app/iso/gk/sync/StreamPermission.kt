/*
 * Draws a full-width settings row with a label and a switch. The whole row is the toggle target,
 * so tapping anywhere on it calls change with the new value.
 */
package app.iso.gk.sync

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun StreamPermission(name: String, allowed: Boolean, enabled: Boolean, change: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(allowed, enabled = enabled, role = Role.Switch, onValueChange = change)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, Modifier.weight(1f))
        // Passing null as the switch's callback leaves clicks to the row, so there is one toggle
        // target with the Switch role.
        Switch(allowed, null, enabled = enabled)
    }
}
