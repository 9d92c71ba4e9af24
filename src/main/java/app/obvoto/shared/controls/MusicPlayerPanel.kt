package app.obvoto.shared.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * The ObvoTo audio/player panel. The artwork slot is filled by the caller via [artwork].
 *
 * @param identity Song title + artist(s) (and caller-owned collapse/expand cluster when full).
 * @param seek The existing seek control.
 * @param times The elapsed/remaining line.
 * @param controls The play/pause + prev/next row.
 * @param compact false = full-size stacked layout; true = compact header layout (no artwork, no
 *   favorite row). The footer is shown in both layouts.
 */
@Composable
fun MusicPlayerPanel(
    identity: @Composable () -> Unit,
    seek: @Composable () -> Unit,
    times: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    artwork: @Composable () -> Unit = {},
    favorite: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceContainer,
) {
    Column(
        modifier = modifier
            .background(backgroundColor, RoundedCornerShape(if (compact) 0.dp else 22.dp))
            .padding(
                if (compact) {
                    PaddingValues(8.dp)
                } else {
                    PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 12.dp)
                }
            )
    ) {
        // Compact skips the measuring pass, so identity height never affects layout here.
        if (compact) {
            // Dense header: identity + controls in one row.
            // NO artwork, NO favorite row
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight gives identity only the width left after controls take their natural
                // width.
                Box(Modifier.weight(1f)) { identity() }
                controls()
            }
        } else {
            // Full panel: artwork + favorite row + identity in one scroll region.
            // All in a BoxWithConstraints: artwork + favorite + identity scroll; seek + times
            // + controls + footer remain fixed below.
            BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                // Identity height is measured via onSizeChanged and feeds the artwork size.
                var identityHeightPx by remember { mutableIntStateOf(0) }
                val density = LocalDensity.current
                // identityHeightPx starts at 0, so the first pass sizes artwork as if identity had
                // no height. The onSizeChanged update then recomposes it smaller.
                val identityH = density.run { identityHeightPx.toDp() }
                val favoriteH = 48.dp
                // Artwork is a square no wider than the panel, filling the height left after
                // favorite and identity, with an 80dp floor. E.g. 360dp wide, 400dp tall, 60dp
                // identity: min(360, 400 - 60 - 48) = 292dp.
                val artworkSize = minOf(
                    maxWidth,
                    maxHeight - identityH - favoriteH,
                ).coerceAtLeast(80.dp)
                // Scrolling keeps identity reachable when the 80dp floor makes artwork + favorite
                // + identity taller than the space available.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Artwork: size derived from shared budget
                    Box(Modifier.size(artworkSize)) { artwork() }
                    // Favorite row
                    Row(
                        modifier = Modifier.height(favoriteH),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { favorite() }
                    // Identity: natural height measured via onSizeChanged
                    Box(Modifier.fillMaxWidth().onSizeChanged { identityHeightPx = it.height }) {
                        identity()
                    }
                }
            }
        }

        // seek + times stay fixed between scroll region and controls
        seek()
        times()

        if (!compact) {
            // In compact mode controls already sit in the header row, so drawing them here too
            // would show them twice.
            controls()
        }

        footer()
    }
}
