/*
 * Supplies the cloud and check glyphs for the sync folder cloud sheet. With no size modifier,
 * Material3 Icon applies its default sizing.
 */
package app.iso.gk.ui.offcanvas

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import app.iso.gk.R

internal val syncFolderCloudIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_sync_cloud), contentDescription = null)
}

internal val syncFolderCheckIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_check), contentDescription = null)
}
