/*
 * Renders the viewer's auto-hide controls settings in Compose, with photo and video settings kept
 * apart by the `photo` flag. The enabled flag and delay are read straight from
 * PlaybackControlsPrefs on each composition, so every handler writes the preference and then calls
 * `refresh` to make the caller recompose. Text styles come from throwaway platform views and
 * colors come from theme attributes, so the Compose content matches the surrounding View-based
 * menu.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import app.iso.gk.R
import app.iso.gk.utils.PlaybackControlsPrefs
import app.obvoto.shared.screens.ViewerChromePreferencesContent
import com.google.android.material.color.MaterialColors
import com.google.android.material.switchmaterial.SwitchMaterial
import android.widget.TextView

object SharedViewerChromePreferences {
    @Composable
    fun Content(
        menu: GroupedMenuUi,
        photo: Boolean,
        refresh: () -> Unit,
    ) {
        // All preferences and dialogs use the menu's context, and the remembered views are rebuilt
        // only when it changes.
        val context = menu.context
        // Platform views are kept only to derive text styles matching the legacy UI.
        val switchView = remember(context) { SwitchMaterial(context) }
        val bodyView = remember(context) { TextView(context).apply { textSize = 16f } }
        val smallView = remember(context) { TextView(context).apply { textSize = 12f } }
        val density = LocalDensity.current
        // Nothing here observes the preferences, so the values shown change only after `refresh`
        // triggers a new composition.
        ViewerChromePreferencesContent(
            enabled = PlaybackControlsPrefs.enabled(context, photo),
            seconds = PlaybackControlsPrefs.delaySeconds(context, photo),
            onEnabled = remember(context, photo, refresh) {
                { value: Boolean ->
                    PlaybackControlsPrefs.setEnabled(context, value, photo)
                    // Without this call the switch would keep showing the old value even though
                    // the preference was saved.
                    refresh()
                }
            },
            onDelay = remember(context, photo, refresh) {
                { value: Int ->
                    PlaybackControlsPrefs.setDelaySeconds(context, value, photo)
                    refresh()
                }
            },
            onOpenDelay = remember(context, photo, refresh) {
                {
                    val delays = PlaybackControlsPrefs.DELAYS_SECONDS
                    // If the stored delay is missing from DELAYS_SECONDS, indexOf returns -1 and
                    // no entry is passed as selected.
                    SharedChoiceDialog.show(
                        context = context,
                        title = "Hide after",
                        labels = delays.map { "$it seconds" },
                        selected = delays.indexOf(PlaybackControlsPrefs.delaySeconds(context, photo)),
                    ) { selected ->
                        PlaybackControlsPrefs.setDelaySeconds(context, delays[selected], photo)
                        // The chosen index is mapped back through the same DELAYS_SECONDS list
                        // that produced the labels, so index 2 stores the third listed delay.
                        refresh()
                    }
                }
            },
            style = switchView.style(density),
            actionStyle = bodyView.style(density),
            detailStyle = smallView.style(density)
                .copy(color = menu.color(android.R.attr.textColorSecondary)),
            active = menu.color(R.attr.colorPrimary),
            onActive = menu.color(R.attr.colorOnPrimary),
            inactive = menu.color(R.attr.colorSurfaceVariant),
            onInactive = menu.color(R.attr.colorOnSurfaceVariant),
            outline = menu.color(R.attr.colorOutline),
            divider = menu.color(android.R.attr.textColorSecondary).copy(alpha = 0.12f),
        )
    }

    /**
     * Resolves the attribute against the menu column's theme rather than the application theme.
     */
    private fun GroupedMenuUi.color(attribute: Int) =
        Color(MaterialColors.getColor(column, attribute))

    /**
     * The textSize getter returns pixels, so a 16 sp TextView on a 2x density screen reports 32
     * px, and toSp turns that back into 16 sp at normal font scale.
     */
    private fun TextView.style(density: Density): TextStyle = TextStyle(
        color = Color(currentTextColor),
        fontSize = with(density) { textSize.toSp() },
        fontFamily = FontFamily(typeface),
    )
}
