/*
 * Keeps one process-wide snapshot of sync progress and sends each change to the lock-free current
 * value, a StateFlow that is true while a non-Quick-Share sync runs, SyncDiagnostics, and LiveData
 * observers. Every mutator is synchronized and goes through update, so pair-name carry-over and
 * publishing work the same way for complete, end and the Duplicate Scan pause. The snapshot that
 * markWaitingForDuplicateScan returns must be passed back to restoreAfterDuplicateScan.
 */
package app.iso.gk.sync

import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide Sync activity state. */
object SyncActivity {
    data class State(
        val active: Boolean = false,
        val incoming: Boolean = false,
        val detail: String = "Waiting for paired device",
        val completed: Int = 0,
        val total: Int = 0,
        val folderId: String = "",
        val bytes: Long = 0L,
        val totalBytes: Long = 0L,
        val complete: Boolean = false,
        val peerId: String = "",
        val quickShare: Boolean = false,
        val destinationPath: String = "",
        val filePath: String = "",
        val transferDirection: String = "",
        val fileTrace: SyncFileTrace? = null,
        val folderBatch: SyncFolderBatchProgress? = null,
        // Name of the Network Pair this activity belongs to (null = none).
        val pairName: String? = null,
    )

    /**
     * Volatile lets current be read without the lock, while writes happen only inside synchronized
     * update.
     */
    @Volatile
    private var currentState = State()
    val current: State
        get() = currentState
    val state = MutableLiveData(currentState)
    private val activeState = MutableStateFlow(false)
    val active: StateFlow<Boolean> = activeState.asStateFlow()
    private var lastPublished = 0L

    @Synchronized
    fun update(value: State, throttle: Boolean = false) {
        /*
         * A snapshot without a pair name that continues the running
         * non-Quick-Share run of the same folder and peer keeps the pair
         * name of the previous snapshot.
         */
        val previous = currentState
        // Example: previous is active for folder A and peer P with pairName "Home", and value is
        // active for A and P with pairName null, so the copy keeps "Home"; a different folder or
        // peer, or either side being Quick Share, keeps null.
        val joinsPairwiseRun = value.active &&
            !value.quickShare &&
            previous.active &&
            !previous.quickShare &&
            value.folderId.isNotBlank() &&
            value.folderId == previous.folderId &&
            value.peerId == previous.peerId
        val enriched = if (value.pairName == null && joinsPairwiseRun) {
            value.copy(pairName = previous.pairName)
        } else {
            value
        }
        currentState = enriched
        activeState.value = enriched.active && !enriched.quickShare
        SyncDiagnostics.progress(enriched)
        val now = SystemClock.elapsedRealtime()
        // Throttled posts need 500 ms since the last post: after a post at 1000 ms, an update at
        // 1300 is skipped but still stored in current, and one at 1500 posts.
        if (!throttle || now - lastPublished >= 500L) {
            lastPublished = now
            state.postValue(enriched)
        }
    }

    /**
     * Pauses the displayed state of a running non-Quick-Share sync for
     * Duplicate Scan and returns the snapshot to restore afterwards.
     */
    @Synchronized
    internal fun markWaitingForDuplicateScan(): State? {
        val previous = currentState.takeIf { it.active && !it.quickShare } ?: return null
        update(previous.copy(detail = "Sync paused for Duplicate Scan"))
        return previous
    }

    @Synchronized
    internal fun restoreAfterDuplicateScan(previous: State?) {
        val pause = previous ?: return
        val current = currentState
        // The snapshot is restored only while the pause text is still shown for the same peer and
        // folder, so a newer run or a finished one is not overwritten.
        if (current.active &&
            current.detail == "Sync paused for Duplicate Scan" &&
            current.peerId == pause.peerId &&
            current.folderId == pause.folderId
        ) update(pause)
    }

    @Synchronized
    fun complete(detail: String) {
        update(currentState.copy(active = false, detail = detail, complete = true))
    }

    @Synchronized
    fun end(detail: String = currentState.detail) {
        // The detail defaults to the current text, so only active changes.
        update(currentState.copy(active = false, detail = detail))
    }
}
