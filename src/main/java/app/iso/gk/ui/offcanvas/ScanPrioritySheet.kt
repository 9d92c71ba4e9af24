/*
 * Builds an Android ComposeView that shows the shared scan-priority choices and keeps the
 * highlighted choice in step with the stored priority. The value is read from
 * DuplicateScanPriority into Compose state. A preferences listener re-reads it on any change, so
 * edits made elsewhere also update the view. A pick is handed to DuplicateScanPriority.save, and
 * softened colors apply only inside the choice component.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.utils.DuplicateScanPriority
import app.obvoto.shared.ScanPriorityChoices

/** Scan-priority chooser view; [standalone] adds a title and outer padding. */
fun scanPriorityView(context: Context, standalone: Boolean = false): ComposeView = ComposeView(context).apply {
    // The composition is disposed only when the view tree lifecycle is destroyed, not on detach,
    // so it survives detach and reattach.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    setContent {
        SharedAndroidTheme(this) {
            // Initial read; remember keeps this state across recompositions.
            var selected by remember { mutableStateOf(DuplicateScanPriority.read(context)) }
            DisposableEffect(context) {
                val preferences = DuplicateScanPriority.preferences(context)
                // Both arguments are ignored, so a change to any key in these preferences triggers
                // a fresh read.
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                    selected = DuplicateScanPriority.read(context)
                }
                preferences.registerOnSharedPreferenceChangeListener(listener)
                // Reads again after registering, so a change between the first read and
                // registration is not lost.
                selected = DuplicateScanPriority.read(context)
                // Unregisters when the view is disposed or the context key changes, so the
                // listener does not outlive the composition.
                onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(if (standalone) 16.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (standalone)
                    Text(
                        "Scan priority",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge,
                    )

                // Softened container and border colors for the shared choice component.
                val base = MaterialTheme.colorScheme
                val selectedContainer = base.primary.copy(alpha = 0.078431375f)
                val selectedBorder = base.outline.copy(alpha = 0.39215687f)
                // The other colors stay as in the base scheme, and the transparent
                // surfaceContainerHigh removes the unselected background.
                val settingsColors = base.copy(
                    primaryContainer = selectedContainer,
                    onPrimaryContainer = base.primary,
                    outlineVariant = selectedBorder,
                    surfaceContainerHigh = Color.Transparent,
                )
                // The nested theme limits the override to the choices, so the title above keeps
                // the base colors.
                MaterialTheme(colorScheme = settingsColors) {
                    ScanPriorityChoices(
                        selected,
                        { DuplicateScanPriority.save(context, it) },
                    )
                }
            }
        }
    }
}
