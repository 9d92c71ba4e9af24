/*
 * Blocks storage writes while a backup, restore or maintenance update holds the lock, except on
 * threads marked as the owning worker. acquire sets the lock only after it finds no rename,
 * recycle move, pending recovery, transfer, scan, queue or open editor. Until release, every other
 * thread sees blocked, and allow or requireWritable refuse their writes. Worker code gains
 * ownership through a thread-local, either for one block with onWorker or for a whole coroutine
 * with workerContext. Recycle moves and folder renames take counted Closeable leases, and acquire
 * refuses while any lease is open. Lease creation also refuses while the lock is held. All checks
 * and counter changes run while holding the SettingsRestoreGate monitor.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast

import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncIndexUpdates
import app.iso.gk.sync.SyncRunQueue

import java.io.Closeable
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement

/** Locks storage changes while a backup, restore or storage update runs, except for the owning worker. */
object BackupReadOnly {
    /**
     * Non-null while locked; the text serves both as the lock flag and as the start of user-facing
     * messages. It is volatile so that readers outside the monitor see the latest value.
     */
    @Volatile private var storageOperation: String? = null
    /**
     * Per-thread owner mark; a thread where it is unset or false is not treated as the worker.
     */
    private val owner = ThreadLocal<Boolean>()
    /**
     * Weakly keyed, so a collected activity drops out on its own; only the keys are read.
     */
    private val editors = Collections.synchronizedMap(WeakHashMap<Activity, Boolean>())
    /**
     * Number of open recycle-move leases, changed only under the SettingsRestoreGate monitor.
     */
    private var recycleMoves = 0
    private var folderRenames = 0
    /**
     * elapsedRealtime of the last toast, used to throttle notices.
     */
    private var lastNotice = 0L

    val active get() = storageOperation != null
    val ownsOperation get() = owner.get() == true
    val blocked get() = active && !ownsOperation
    internal val blockedMessage get() = "${storageOperation ?: "Storage is locked."} Changes are temporarily locked."

    /**
     * Returns true when unlocked or on the owning thread and false otherwise. It shows at most one
     * toast per 1.5 seconds: calls at t, t+1000 and t+1600 ms show toasts at t and t+1600 only.
     */
    fun allow(context: Context): Boolean {
        val operation = storageOperation ?: return true
        if (ownsOperation) return true
        val now = SystemClock.elapsedRealtime()
        if (now - lastNotice > 1500L) {
            lastNotice = now
            Handler(Looper.getMainLooper()).post {
                // The toast runs later on the main thread and is skipped if the lock has ended or
                // changed by then.
                if (storageOperation == operation) {
                    Toast.makeText(
                        context.applicationContext,
                        "$operation Browsing is available; changes are locked.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        return false
    }

    /**
     * Sets this thread's owner mark for the block, then restores the previous mark even if the
     * block throws, so nested calls unwind correctly.
     */
    internal fun <T> onWorker(authorized: Boolean, block: () -> T): T {
        val previous = owner.get()
        owner.set(authorized)
        try {
            return block()
        } finally {
            owner.set(previous)
        }
    }

    fun requireWritable() {
        if (blocked) throw IllegalStateException(blockedMessage)
    }
    /**
     * Edit screens are recognized by their class name alone.
     */
    fun editScreen(name: String) = name.startsWith("app.iso.gk.ui.edit.") ||
            name.endsWith("NoteEditorActivity") || name.endsWith("VoiceRecorderActivity") ||
            name.contains("CacheClean") || name.endsWith("EmptyFoldersActivity")
    /**
     * Only screens that are neither finishing nor destroyed count, so a closing editor does not
     * keep acquire refusing.
     */
    private fun editing() = synchronized(editors) {
        editors.keys.any { !it.isFinishing && !it.isDestroyed }
    }
    /**
     * Called with created true to register a screen and false to drop it; screens that fail
     * editScreen are ignored.
     */
    fun track(activity: Activity, created: Boolean) {
        if (!editScreen(activity.javaClass.name)) return
        if (created) editors[activity] = true else editors.remove(activity)
    }

    /**
     * Refuses while the lock or a settings restore is active, otherwise counts one more move. The
     * returned lease's close undoes the count.
     */
    internal fun beginRecycleMove(): Closeable = synchronized(SettingsRestoreGate) {
        if (active || SettingsRestoreGate.active.get()) throw IllegalStateException(blockedMessage)
        recycleMoves += 1
        RecycleMoveLease()
    }

    internal fun beginFolderRename(): Closeable = synchronized(SettingsRestoreGate) {
        if (active || SettingsRestoreGate.active.get()) throw IllegalStateException(blockedMessage)
        folderRenames += 1
        FolderRenameLease()
    }

    /**
     * Runs its checks in order, so the first pending state found decides which message is thrown.
     */
    internal fun requireSettledRename(context: Context) {
        synchronized(SettingsRestoreGate) {
            if (ProfilePersistence.pending(context)) {
                throw IllegalStateException(
                    "A profile change needs recovery before backup or restore. Reopen obvoTo to retry."
                )
            }
            if (folderRenames != 0) {
                throw IllegalStateException("Finish the folder rename before backup or restore")
            }
            if (recycleMoves != 0) {
                throw IllegalStateException("Finish recycling before backup or restore")
            }
            if (RecycleMoveRecovery.pending(context) || RecycleExitRecovery.pending(context) ||
                CreatedAlbums.cleanupPending(context) ||
                EmptyRecycleRecovery.pending(context) ||
                EmptyFolderRestoreRecovery.pending(context)
            ) {
                throw IllegalStateException(
                    "A recycle operation needs recovery before backup or restore. " +
                        "Files and recovery records are retained."
                )
            }
            // Either the recovery file or its .bak copy counts as a folder rename that still needs
            // recovery.
            val rename = File(context.filesDir, "album-rename-recovery.json")
            if (rename.exists() || File(rename.path + ".bak").exists()) {
                throw IllegalStateException(
                    "A folder rename needs recovery before backup or restore. " +
                        "Reopen obvoTo to retry recovery; your files and recovery record are retained."
                )
            }
        }
    }

    /**
     * Every check and the setting of both flags happen under one monitor hold, so no lease or
     * second acquire can slip in between them; maintenance only changes the message.
     */
    fun acquire(context: Context, maintenance: Boolean = false) {
        synchronized(SettingsRestoreGate) {
            if (active || SettingsRestoreGate.active.get()) {
                throw IllegalStateException("Another backup or restore is running")
            }
            if (folderRenames != 0) {
                throw IllegalStateException("Finish the folder rename before backup or restore")
            }
            if (recycleMoves != 0) {
                throw IllegalStateException("Finish recycling before backup or restore")
            }
            // The Java monitor is reentrant, so this nested synchronized call does not block, even
            // though it repeats the counter checks above.
            requireSettledRename(context)
            if (DeviceSync.isTransferring() || SyncRunQueue.active ||
                TransferProgress.state.value?.done == false || DuplicateScanSession.hasWork() ||
                MoveQueue.pendingCount != 0 || editing() || SyncIndexUpdates.busy ||
                DuplicateDeleteQueue.isBusy()
            ) {
                throw IllegalStateException("Finish active transfers and scans before backup or restore")
            }
            if (ToolSyncData.hasOpenEditors || NotesRepository.hasPendingWrites) {
                throw IllegalStateException("Close Notes and To-do editors before backup or restore")
            }
            // Both flags are set together; beginRecycleMove and beginFolderRename refuse while
            // either is set.
            storageOperation = if (maintenance) "Updating obvoTo storage." else "Backup or restore is running."
            SettingsRestoreGate.active.set(true)
        }
    }

    /**
     * Clears both flags no matter which thread calls it; lease counters are left as they are.
     */
    fun release() {
        synchronized(SettingsRestoreGate) {
            storageOperation = null
            SettingsRestoreGate.active.set(false)
        }
    }

    /**
     * Sets the owner mark to true on whichever thread resumes the coroutine and restores it on
     * suspend, so worker code keeps ownership across thread switches.
     */
    fun workerContext(): ThreadContextElement<Boolean> = owner.asContextElement(true)

    /**
     * compareAndSet makes close idempotent, so closing twice decrements only once, and the count
     * is kept at zero or above.
     */
    private class RecycleMoveLease : Closeable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            synchronized(SettingsRestoreGate) { recycleMoves = (recycleMoves - 1).coerceAtLeast(0) }
        }
    }

    private class FolderRenameLease : Closeable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            synchronized(SettingsRestoreGate) { folderRenames = (folderRenames - 1).coerceAtLeast(0) }
        }
    }
}
