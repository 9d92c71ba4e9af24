/*
 * Builds the entries for a media viewer's control menu from a state object and draws each one as a
 * settings row that reports its action. viewerControlEntries picks which entries appear and in
 * what order, and ViewerControlMenu rebuilds that list whenever it recomposes. Every row gets the
 * same styles, padding and trailing content, and clicks return the entry's action through
 * onAction.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.obvoto.shared.controls.SettingsActionRow

/**
 * If settingsOnly is true, the list is empty and the menu shows no rows.
 */
internal fun viewerControlEntries(state: ViewerControlMenuState): List<ViewerControlEntry> = buildList {
    if (!state.settingsOnly) {
        // Video and still images get separate entry sets, and the canPlayback flag counts in both.
        if (state.video) {
            if (state.canPlayback) add(ViewerControlEntry(ViewerControlAction.PLAYBACK, "Playback", "Speed · Playback mode"))
            add(ViewerControlEntry(ViewerControlAction.SOUND, "Sound", if (state.muted) "Muted" else "Volume · Mute"))
            if (state.canAb) add(ViewerControlEntry(ViewerControlAction.AB_LOOP, "A–B loop"))
            add(ViewerControlEntry(ViewerControlAction.VIEW, "View & brightness", "Zoom · Brightness"))
        } else {
            // The detail is the zoom factor as a truncated percentage, so a zoom of 1.5 shows
            // "150%" and 0.999 shows "99%".
            if (state.canZoom) add(ViewerControlEntry(ViewerControlAction.ZOOM, "Zoom", "${(state.zoom * 100).toInt()}%"))
            add(ViewerControlEntry(ViewerControlAction.BRIGHTNESS, "Brightness"))
            if (state.canZoom) add(ViewerControlEntry(ViewerControlAction.RESET, "Reset view"))
            // Wallpaper is left out for recycled items even when canWallpaper is true.
            if (state.canWallpaper && !state.recycled) add(ViewerControlEntry(ViewerControlAction.WALLPAPER, "Set as wallpaper"))
            if (state.canPlayback) add(ViewerControlEntry(ViewerControlAction.SLIDESHOW, "Slideshow"))
        }
    }
}

@Composable
fun ViewerControlMenu(
    state: ViewerControlMenuState,
    onAction: (ViewerControlAction) -> Unit,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    chevronColor: Color,
    dividerColor: Color,
    modifier: Modifier = Modifier,
    rowPadding: PaddingValues = PaddingValues(8.dp),
    trailing: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        viewerControlEntries(state).forEach { entry ->
            val onClick = remember(onAction, entry) { { onAction(entry.action) } }
            SettingsActionRow(
                title = entry.title,
                detail = entry.detail,
                titleStyle = titleStyle,
                detailStyle = detailStyle,
                chevronColor = chevronColor,
                dividerColor = dividerColor,
                rowPadding = rowPadding,
                trailing = trailing,
                onClick = onClick,
            )
        }
    }
}
