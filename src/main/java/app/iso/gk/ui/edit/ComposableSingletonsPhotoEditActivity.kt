/*
 * Holds a shared composable that draws the check icon.
 */
package app.iso.gk.ui.edit

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import app.iso.gk.R

object ComposableSingletonsPhotoEditActivity {
    /**
     * Without a content description, the image is not described to accessibility services.
     */
    internal val checkIconContent: @Composable (Modifier) -> Unit = { modifier ->
        Image(painterResource(R.drawable.ic_check), null, modifier)
    }
}
