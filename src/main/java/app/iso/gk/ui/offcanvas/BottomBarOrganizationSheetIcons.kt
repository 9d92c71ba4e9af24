/*
 * Provides the drag handle and close glyphs of the bottom bar organization sheet. Both are 24dp,
 * take the ambient content color as tint, and have no content description.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.iso.gk.R

internal val bottomBarOrganizationDragHandleIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_drag_handle), contentDescription = null, modifier = Modifier.size(24.dp))
}

/**
 * Same drawable and size as the close icons of the other sheets in this package.
 */
internal val bottomBarOrganizationCloseIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_close), contentDescription = null, modifier = Modifier.size(24.dp))
}
