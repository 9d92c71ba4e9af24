/*
 * Shows playback progress through a song as a thin full-width bar, labelled with the title for
 * accessibility.
 */
package app.obvoto.shared.controls

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun MusicSongProgress(title: String, position: Double, duration: Double, modifier: Modifier = Modifier) {
  // A zero or negative duration, or any non-finite value, gives an empty bar; otherwise the ratio
  // is clamped, so 30 of 120 gives 0.25 and 150 of 120 gives 1.0.
  val fraction = if (duration > 0.0 && position.isFinite() && duration.isFinite()) (position / duration).coerceIn(0.0, 1.0).toFloat() else 0f
  LinearProgressIndicator(progress = { fraction }, modifier = modifier.fillMaxWidth().height(2.dp).semantics { contentDescription = "Playback progress · $title" })
}
