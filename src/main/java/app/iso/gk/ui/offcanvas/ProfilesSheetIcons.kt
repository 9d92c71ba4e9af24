/*
 * Holds the profiles sheet icons. The overflow glyph is fixed to the theme's onSurface color, and
 * the close glyph keeps the ambient content color.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

internal val profilesMoreIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_more),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * Drawn at 18dp, smaller than the 24dp overflow icon above.
 */
internal val profilesCloseIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(18.dp))
}
