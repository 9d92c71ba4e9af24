/*
 * Shows the active-operation dock's progress row in the bottom navigation.
 */
package app.iso.gk.ui.mainnavigation

import androidx.compose.runtime.Composable

import app.iso.gk.utils.ActiveOperationDock

@Composable
fun GalleryBottomNavigationViewProgress() {
    ActiveOperationDock.ProgressRow()
}
