/*
 * Passes the original and destination items to the App's library view model for reconciliation.
 */
package app.iso.gk.viewmodel

import android.app.Application
import app.iso.gk.main.App
import app.iso.gk.model.MediaItemObj

internal suspend fun reconcileMovedItems(
    app: Application,
    original: MediaItemObj,
    destination: MediaItemObj
) {
    (app as App).libraryViewModel.reconcileMediaChanges(listOf(original, destination))
}
