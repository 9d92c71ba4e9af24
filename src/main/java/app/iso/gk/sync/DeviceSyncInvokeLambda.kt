/*
 * Adapts DeviceSync.runStep to the Function5 shape a progress reporter calls: the ten values fixed
 * at construction never change, and each call appends the five reported values after them, so
 * every report reaches runStep with the same state plus fresh progress.
 */
package app.iso.gk.sync

import android.content.Context
import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.Ref

/**
 * Five-argument progress callback that forwards the captured sync state,
 * together with the reported counts, sizes and path, to [DeviceSync.runStep].
 */
internal class DeviceSyncInvokeLambda(
    private val ref: Ref.ObjectRef<Any?>,
    private val peerId: String,
    private val progress: SyncFolderBatchProgress,
    private val prepared: app.iso.gk.sync.DeviceSync.Prepared,
    private val key: String,
    private val sync: app.iso.gk.sync.DeviceSync,
    private val wire: SyncWire,
    private val gate: SyncRevisionGate,
    private val action: (() -> kotlin.Any)?,
    private val context: Context,
) : Function5<Int?, Int?, Long?, Long?, String?, Any?> {
    /**
     * All five arguments are nullable and passed on untouched, so any null handling is left to
     * runStep.
     */
    override fun invoke(
        done: Int?,
        total: Int?,
        sentBytes: Long?,
        totalBytes: Long?,
        path: String?
    ) = DeviceSync.runStep(
        ref, peerId, progress, prepared, key, sync, wire, gate,
        action, context, done, total, sentBytes, totalBytes, path
    )
}
