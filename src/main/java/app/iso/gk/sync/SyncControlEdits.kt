/*
 * Runs a sync setting change on one background thread and reports the outcome on the main thread.
 * The change runs only after the writability check and priority checkpoint pass, and done receives
 * null on success or an error message. Only after a successful change with refresh set are the
 * sync restart and pairing refresh attempted, and their failures are only logged.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.BackupReadOnly
import java.util.concurrent.Executors

object SyncControlEdits {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun submit(
        c: Context,
        done: (String?) -> Unit,
        refresh: Boolean = true,
        change: () -> Unit
    ) {
        val app = c.applicationContext
        worker.execute {
            val error = runCatching {
                BackupReadOnly.requireWritable()
                BackgroundWorkPriority.checkpoint(0)
                change()
            }.exceptionOrNull()
            main.post { done(error?.let { it.message ?: "Unable to save Sync setting" }) }
            if (error == null && refresh) {
                runCatching {
                    DeviceSync.start(app)
                    SyncPairing.notifyChanged()
                    SyncPairing.refresh(app, true)
                }.onFailure { SyncDiagnostics.event("control.refresh_deferred", error = it) }
            }
        }
    }
}
