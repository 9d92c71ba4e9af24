/*
 * Holds a single shared composable that draws the play icon in white, with no content description,
 * filling whatever bounds its caller gives it.
 */
package app.iso.gk.viewholder

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

object ComposableSingletonsSharedPlayIndicator {

    // White play icon filling the indicator.
    internal val playIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_play),
            null,
            Modifier.fillMaxSize(),
            Color.White
        )
    }
}
