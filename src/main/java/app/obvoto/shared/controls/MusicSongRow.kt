/*
 * Lays out one song entry as a rounded card holding a row of selection, artwork, text and play
 * slots. The nowPlaying flag hides the play slot and moves actions out of the text column to a
 * full-width line under the row. The current flag tints the background and adds an accessibility
 * state description.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

@Composable
fun MusicSongRow(
    title: String,
    detail: String,
    duration: String,
    artwork: @Composable () -> Unit,
    actions: @Composable () -> Unit,
    play: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    selection: @Composable () -> Unit = {},
    progress: @Composable () -> Unit = {},
    nowPlaying: Boolean = false,
    current: Boolean = false,
    currentColor: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14117648f),
) {
    // Background comes before padding, so the tint fills the 8dp inset too. The 92dp minimum
    // height keeps the row at that height or more even when the slots are empty.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 92.dp)
            .background(if (current) currentColor else Color.Transparent, RoundedCornerShape(12.dp))
            .semantics { if (current) stateDescription = "Current song" }
            .padding(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            selection()
            Box(Modifier.size(52.dp)) { artwork() }
            // weight(1f) gives the text column all width left after the selection, artwork and
            // play slots.
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                MusicSongIdentity(title, detail, duration)
                if (!nowPlaying) actions()
                progress()
            }
            if (!nowPlaying) play()
        }
        // Actions render exactly once in either mode: inline when nowPlaying is false, here when
        // it is true.
        if (nowPlaying) actions()
    }
}
