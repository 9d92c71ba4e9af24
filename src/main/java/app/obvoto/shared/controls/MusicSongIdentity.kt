/*
 * Lays out one song as two single-line rows: the title with its duration beside it, then a muted
 * detail line beneath.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MusicSongIdentity(title: String, detail: String, duration: String, modifier: Modifier = Modifier) {
  // Secondary text uses the surface's foreground colour at 65% opacity, so the duration and detail
  // read as less prominent than the title.
  val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
  Column(modifier = modifier) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // Weight 1 gives the title whatever width the spacer and duration leave, so a long title is
      // ellipsized while the duration keeps its full width.
      Text(title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp))
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(6.dp))
      Text(duration, maxLines = 1, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, color = muted))
    }
    Text(detail, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, color = muted))
  }
}
