/*
 * Drives a self-rescheduling refresh of the music queue sheet on a Handler. Each run updates the
 * now-playing area through MusicQueueUi.showUpdateNow. Then, while the dialog window has focus, it
 * updates the playback state of every mounted song row before posting itself again.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.iso.gk.model.MediaItemObj
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

internal class SheetTicker(
    private val dismissed: Ref.BooleanRef,
    private val owner: FragmentActivity,
    private val dialog: BottomSheetDialog,
    private val mounted: LinkedHashMap<String, MusicQueueUi.SongState>,
    private val handler: Handler,
    private val previous: MusicQueueUi.TransportAction,
    private val next: MusicQueueUi.TransportAction,
    private val nowKey: Ref.ObjectRef<String?>,
    private val now: MusicQueueUi.SongState,
    private val currentTitle: (MediaItem?, MediaMetadata?) -> String,
    private val nowVisible: MutableState<Boolean>,
    private val c: Context,
    private val currentSettings: (MediaItemObj) -> Unit
) : Runnable {
    // Refreshes the sheet every 500 ms while it is shown; stops rescheduling once dismissed.
    override fun run() {
        // Returning here skips the postDelayed call, so the loop stops for good and only a fresh
        // post starts it again.
        if (dismissed.element || owner.isDestroyed || owner.isFinishing || !dialog.isShowing) return
        MusicQueueUi.showUpdateNow(
            previous,
            next,
            nowKey,
            now,
            currentTitle,
            nowVisible,
            c,
            currentSettings
        )
        // When another window has focus, the row updates are skipped, but the now-playing refresh
        // and the rescheduling still happen.
        if (dialog.window?.decorView?.hasWindowFocus() == true) mounted.values.forEach { it.updatePlayback() }
        handler.postDelayed(this, 500)
    }
}
