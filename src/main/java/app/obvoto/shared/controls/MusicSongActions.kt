/*
 * Lays out up to seven optional slots in one full-width 48dp row, with favorite, pin, playlist and
 * settings at the start and previous, play and next pushed to the end. Whether any playback slot
 * is given decides both the slot width and whether the spacer and end group appear.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Full-width control row.
 * Left:  [Favorite] [Pin] [Playlist] [Settings]
 * Spacer
 * Right: [Previous] [Play] [Next] (only when at least one of them is given)
 */
@Composable
public fun MusicSongActions(
    favorite: (@Composable () -> Unit)? = null,
    pin: (@Composable () -> Unit)? = null,
    playlist: (@Composable () -> Unit)? = null,
    settings: (@Composable () -> Unit)? = null,
    previous: (@Composable () -> Unit)? = null,
    play: (@Composable () -> Unit)? = null,
    next: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // One non-null playback slot is enough, so passing only next still makes the row compact.
    val isCompact = previous != null || play != null || next != null
    // At 40dp, seven slots take 280dp of width instead of 336dp.
    val itemSize = if (isCompact) 40.dp else 48.dp

    Row(
        modifier = modifier.fillMaxWidth().height(48.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null slots are skipped, so the given slots close up with no gaps.
        listOf(favorite, pin, playlist, settings).forEach { action ->
            if (action != null) {
                Box(modifier = Modifier.width(itemSize).height(48.dp), contentAlignment = Alignment.Center) {
                    action()
                }
            }
        }

        if (isCompact) {
            // The spacer takes all leftover width, which pushes the playback group to the row's
            // end.
            Spacer(Modifier.weight(1f))

            listOf(previous, play, next).forEach { action ->
                if (action != null) {
                    Box(modifier = Modifier.width(itemSize).height(48.dp), contentAlignment = Alignment.Center) {
                        action()
                    }
                }
            }
        }
    }
}
