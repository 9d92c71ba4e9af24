/*
 * Builds the quick-action tile row and the stacked action panel for a media viewer.
 * ViewerActionTiles picks which ViewerQuickAction values to show and passes them to IconActionRow
 * as string ids. On selection and icon rendering it turns each id back into the enum with valueOf.
 * ViewerActionsLayout places caller-supplied composable slots in a fixed top-to-bottom order,
 * chosen by video, settingsOnly and page.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.IconActionEntry
import app.obvoto.shared.controls.IconActionRow
import app.obvoto.shared.controls.ScreenHeader

@Composable
fun ViewerActionTiles(
    recycled: Boolean,
    enabled: Boolean,
    favorite: Boolean,
    style: TextStyle,
    onAction: (ViewerQuickAction) -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 32.dp,
    maxLines: Int = Int.MAX_VALUE,
    icon: @Composable (ViewerQuickAction, Modifier) -> Unit,
) {
    // Recycled items get three tiles (RESTORE, SHARE, COPY). Other items get five, with FAVORITE
    // first.
    val actions = if (recycled) {
        listOf(ViewerQuickAction.RESTORE, ViewerQuickAction.SHARE, ViewerQuickAction.COPY)
    } else {
        listOf(
            ViewerQuickAction.FAVORITE,
            ViewerQuickAction.SHARE,
            ViewerQuickAction.EDIT,
            ViewerQuickAction.MOVE,
            ViewerQuickAction.COPY,
        )
    }
    // Each entry id is the enum name, so valueOf in onSelect and icon always maps back to the same
    // action. The third string becomes "Remove favorite" only for FAVORITE when favorite is true.
    IconActionRow(
        actions = actions.map { IconActionEntry(it.name, it.label, if (it == ViewerQuickAction.FAVORITE && favorite) "Remove favorite" else it.label) },
        onSelect = { onAction(ViewerQuickAction.valueOf(it)) },
        labelStyle = style,
        modifier = modifier,
        enabled = enabled,
        iconSize = iconSize,
        maxLines = maxLines,
        icon = { entry, iconModifier -> icon(ViewerQuickAction.valueOf(entry.id), iconModifier) },
    )
}

@Composable
fun ViewerActionsLayout(
    video: Boolean, titleStyle: TextStyle, navigation: @Composable () -> Unit, section: @Composable (String) -> Unit,
    tiles: @Composable () -> Unit, controls: @Composable () -> Unit, playback: @Composable () -> Unit,
    organize: @Composable () -> Unit, close: @Composable RowScope.() -> Unit, modifier: Modifier = Modifier,
    settingsOnly: Boolean = false, playbackTitle: String = "PLAYBACK CONTROLS",
    page: String? = null,
    titlePadding: Dp = 12.dp,
    headerModifier: Modifier = Modifier,
    back: @Composable () -> Unit = {}, tabs: @Composable () -> Unit = {}, switchMode: @Composable () -> Unit = {},
    previewHint: @Composable () -> Unit = {}, notices: @Composable () -> Unit = {}, subpage: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
) = Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    navigation()
    // A non-null page is used as the title. Otherwise settingsOnly gives "Media viewer settings",
    // and if it is false, video picks the video or photo wording. For example, page = null, video
    // = true and settingsOnly = false give "Video actions".
    ScreenHeader((if (settingsOnly) "Media viewer settings" else if (video) "Video actions" else "Photo actions").takeIf { page == null } ?: page.orEmpty(), titleStyle, headerModifier, titlePadding, navigation = back, actions = close)
    // A non-null page replaces the whole body with subpage, while navigation, the header and
    // footer still render.
    if (page != null) subpage() else {
    if (settingsOnly) tabs() else tiles()
    section(if (video) "VIDEO CONTROLS" else "PHOTO CONTROLS"); controls()
    section(playbackTitle); playback()
    // In settings mode, tabs take the tiles' place above, and the tiles appear here under their
    // own header, followed by notices and previewHint.
    if (settingsOnly) { switchMode(); ScreenHeader(if (video) "Video actions" else "Photo actions", titleStyle, titlePadding = titlePadding, actions = close); tiles(); notices(); previewHint() }
    section("ORGANIZE"); organize() }
    footer()
}
