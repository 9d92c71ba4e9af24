/*
 * Keeps a single close-icon lambda for the tags screen, created once and given no content
 * description.
 */
package app.iso.gk.ui.viewer

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

internal val musicTagsCloseIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_close),
        contentDescription = null,
    )
}
