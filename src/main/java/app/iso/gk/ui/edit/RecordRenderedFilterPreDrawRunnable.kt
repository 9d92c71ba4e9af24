/*
 * Runnable that, when run, asks the activity to record its current photo into history.
 */
package app.iso.gk.ui.edit

import android.view.View

private class RecordRenderedFilterPreDrawRunnable(
    private val editView: View,
    private val activity: PhotoEditActivity
) : Runnable {
    override fun run() {
        activity.recordPhotoHistory()
    }
}
