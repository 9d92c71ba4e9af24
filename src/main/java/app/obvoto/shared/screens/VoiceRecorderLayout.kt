/*
 * Lays out a full-size column from caller-supplied slots: a 56dp header box, the profile, optional
 * feedback, a content slot that fills the remaining height, and an optional footer placed after
 * it.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun VoiceRecorderLayout(
    header: @Composable () -> Unit,
    profile: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    feedback: @Composable () -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.TopStart) { header() }
        profile()
        feedback()
        // The content slot gets a weighted modifier, and it must apply that modifier to take the
        // leftover height; if it doesn't, the footer sits directly below it.
        content(Modifier.fillMaxWidth().weight(1f))
        footer()
    }
}
