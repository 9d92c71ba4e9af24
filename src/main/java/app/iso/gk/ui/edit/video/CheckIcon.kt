/*
 * Draws the check drawable with no content description, so accessibility services skip it. Size
 * and placement come wholly from the caller's modifier.
 */
package app.iso.gk.ui.edit.video

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import app.iso.gk.R

@Composable
fun CheckIcon(modifier: Modifier) {
    Image(
        painter = painterResource(id = R.drawable.ic_check),
        contentDescription = null,
        modifier = modifier
    )
}
