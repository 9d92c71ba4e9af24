/*
 * Opens the local file behind an incoming sync trace, or tells the user it is still arriving. If a
 * trace has no preview and is not a recycle, it is swapped for a matching Verified entry among the
 * 100 most recent history records. Recycle traces resolve through the recycle-undo record keyed by
 * the local side's path and the hash.
 */
package app.iso.gk.utils

import android.app.Activity
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncFileHistory
import app.iso.gk.sync.SyncFileTrace
import java.io.File

internal fun openIncoming(trace: SyncFileTrace, activity: Activity) {
    val usable = if (trace.localPreview() != null || trace.operation.startsWith("RECYCLE")) {
        trace
    } else {
        activity.applicationContext.let { context ->
            SyncFileHistory.recent(context, 100).firstOrNull {
            it.id == trace.id && it.status == "Verified"
        } ?: trace
        }
    }
    val recoveryPath = usable.takeIf { it.operation.startsWith("RECYCLE") }
        ?.let { if (it.sourceLocal) it.sourcePath else if (it.destinationLocal) it.destinationPath else "" }
        ?.let { activity.applicationContext.let { context -> HistoryRecycleUndo.recoverable(context, HistoryRecycleUndo.key(context, it, usable.hash)) } }
    val path = if (usable.operation.startsWith("RECYCLE")) {
        recoveryPath?.let { File(it.folderPath.orEmpty(), it.nameRaw.orEmpty()).path }
    } else {
        usable.localPreview()
    }
    DuplicateScanCompletion.handler.post {
        // The post can run after the activity has gone away, so the open is skipped in that case.
        if (activity.isFinishing || activity.isDestroyed) return@post
        if (path != null) {
            TransferCompletion.openFile(activity, path)
        } else activity.showMessage("This file is still arriving. It can open after verification.")
    }
}

internal fun stopDeviceSync() = DeviceSync.stop()
