/*
 * Supplies the selection-state image for album cover sheets. A true flag draws the checked
 * drawable and false draws the unchecked one, with no content description.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

/**
 * Padding comes before size, so the 28dp image sits inside a 40dp footprint.
 */
internal val albumCoverCheckIcon: @Composable (Boolean) -> Unit = { checked ->
    Image(
        painter = painterResource(if (checked) R.drawable.ic_select_checked else R.drawable.ic_select_unchecked),
        contentDescription = null,
        modifier = Modifier.padding(6.dp).size(28.dp)
    )
}
