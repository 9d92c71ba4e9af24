/*
 * Provides the voice recorder body's 24 dp microphone icon as a single composable lambda stored in
 * an object, drawn with the default tint and no content description.
 */
package app.iso.gk.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.iso.gk.R

internal object ComposableSingletonsSharedVoiceRecorderBodyKt {
  @JvmField
  internal val microphoneIcon: @Composable () -> Unit = @Composable() {
    Icon(painter = painterResource(R.drawable.ic_microphone), contentDescription = null, modifier = Modifier.size(24.dp))
  }
}
