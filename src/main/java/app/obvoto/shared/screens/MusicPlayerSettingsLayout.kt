/*
 * Builds a full-width vertical settings screen with a fixed order: the caller's navigation slot, a
 * header with a fixed title and a close action, a row of icon actions with one entry per
 * MusicPlayerAction constant, then the content slots. Each action travels through the row as its
 * constant's name and is turned back into a MusicPlayerAction before it reaches onAction or
 * actionIcon.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.IconActionEntry
import app.obvoto.shared.controls.IconActionRow
import app.obvoto.shared.controls.ScreenHeader

/**
 * Music Player Settings overlay: the navigation segment, the "Music Player Settings" title header
 * with its close action, the music player actions under it, then the playback and organize sections.
 */
@Composable
fun MusicPlayerSettingsLayout(
    titleStyle: TextStyle,
    actionStyle: TextStyle,
    actionsEnabled: Boolean,
    onAction: (MusicPlayerAction) -> Unit,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    actionIcon: @Composable (MusicPlayerAction, Modifier) -> Unit,
    navigation: @Composable () -> Unit,
    playback: @Composable () -> Unit,
    organize: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    titlePadding: Dp = 12.dp,
    closeLabel: String = "Close Music Player Settings",
    beforePlayback: @Composable () -> Unit = {},
    afterOrganize: @Composable () -> Unit = {},
) {
    Column(modifier = modifier.fillMaxWidth()) {
        navigation()
        ScreenHeader(
            title = "Music Player Settings",
            titleStyle = titleStyle,
            titlePadding = titlePadding,
        ) {
            // Close action shown in the header next to the title.
            HeaderAction(
                label = closeLabel,
                onClick = onClose,
                icon = closeIcon,
            )
        }
        // Entry ids are the enum names, so valueOf can map ids back to constants. Because remember
        // is keyed on onAction, the same onSelect lambda is kept across recompositions until
        // onAction changes.
        IconActionRow(
            actions = MusicPlayerAction.entries.map { IconActionEntry(it.name, it.label) },
            onSelect = remember(onAction) { { onAction(MusicPlayerAction.valueOf(it)) } },
            labelStyle = actionStyle,
            enabled = actionsEnabled,
        ) { entry, iconMod ->
            actionIcon(MusicPlayerAction.valueOf(entry.id), iconMod)
        }
        // beforePlayback and afterOrganize default to empty lambdas, so by default only playback
        // and then organize render here.
        beforePlayback()
        playback()
        organize()
        afterOrganize()
    }
}
