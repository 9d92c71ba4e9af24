/*
 * Shows delete results as completion summaries with an Undo that restores the deleted keys from
 * the Recycle Bin. Results titled "Delete complete" are merged on the main thread into one batch
 * summary. It is published once the batch's due time passes and afterwards replaced in place with
 * each new result. Other titles each get their own summary, offering Undo only for keys that are
 * still recoverable. Restores run on the delete dispatcher, where a flag drops repeat taps while
 * one runs.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DeleteCompletion {
    private val scope = CoroutineScope(SupervisorJob() + DeleteExecution.dispatcher)
    private val handler = Handler(Looper.getMainLooper())
    // Fixed completion id shared by all batched delete summaries.
    private const val BATCH_ID = Long.MIN_VALUE + 31L
    /**
     * True once the batch summary has been shown, so later results update it at once instead of
     * waiting.
     */
    private var published = false
    private var batch = DeleteSuccessBatch()
    /**
     * The delayed publish still queued; each new result cancels and replaces it.
     */
    private var pendingShow: Runnable? = null
    // Taps are ignored while a batched restore runs; the flag is cleared afterwards.
    private val restoring = AtomicBoolean(false)

    fun show(
        c: Context,
        message: String,
        keys: List<String>,
        title: String = "Delete complete",
        count: Int = keys.size.coerceAtLeast(1),
    ) {
        // Any other title bypasses batching.
        if (title != "Delete complete") {
            showImmediate(c, message, keys, title)
            return
        }
        val appContext = c.applicationContext
        // Batch state is read and written only inside main-looper runnables here.
        handler.post {
            // If the shown summary was dismissed or replaced, a new batch starts instead of adding
            // to totals no longer visible.
            if (published && !DuplicateScanCompletion.containsCompletion(BATCH_ID)) {
                batch = DeleteSuccessBatch()
                published = false
            }
            batch.add(keys, count, SystemClock.uptimeMillis())
            pendingShow?.let(handler::removeCallbacks)
            // Reads the batch when it runs, so it covers every result added before the delay ends.
            val runnable = Runnable {
                val restorableKeys = batch.keys.toList()
                DuplicateScanCompletion.replaceCompletion(
                    DuplicateScanCompletion.Summary(
                        id = BATCH_ID, folder = "", scanned = 0, groups = 0,
                        title = "Delete complete", detail = batch.message(), scan = false,
                        actionLabel = if (restorableKeys.isNotEmpty()) "Undo" else null,
                        action = restorableKeys.takeIf(Collection<String>::isNotEmpty)?.let { keysToRestore -> { restore(appContext, keysToRestore) } },
                    ),
                )
                published = true
                pendingShow = null
            }
            // If batch.dueAt has already passed, the delay is clamped to zero and the summary is
            // posted next.
            if (published) runnable.run() else {
                pendingShow = runnable
                handler.postDelayed(runnable, (batch.dueAt - SystemClock.uptimeMillis()).coerceAtLeast(0L))
            }
        }
    }

    private fun restore(context: Context, keys: List<String>) {
        if (!restoring.compareAndSet(false, true)) return
        scope.launch {
            // Counts keys for which restore returns true; an exception stops the remaining
            // restores and its message is shown instead.
            runCatching { keys.count { HistoryRecycleUndo.restore(context, it) } }
                .onSuccess { restored -> DuplicateScanCompletion.success("$restored of ${keys.size} items restored from Recycle Bin", "Undo complete") }
                .onFailure { error -> DuplicateScanCompletion.success(error.message ?: "Could not restore these files. They remain in Recycle Bin.", "Undo unavailable") }
            // Cleared after reporting so a later Undo can run.
            restoring.set(false)
        }
    }

    private fun showImmediate(context: Context, message: String, keys: List<String>, title: String) {
        val appContext = context.applicationContext
        scope.launch {
            // Duplicate keys are removed, and keys no longer recoverable get no Undo.
            val restorableKeys = keys.distinct().filter { HistoryRecycleUndo.recoverable(appContext, it) != null }
            if (restorableKeys.isEmpty()) {
                DuplicateScanCompletion.success(message, title)
                return@launch
            }
            // Each summary has its own flag, so one Undo blocks only repeat taps on that summary.
            val restoring = AtomicBoolean(false)
            DuplicateScanCompletion.successAction(
                message = message,
                title = title,
                label = "Undo",
                action = {
                    if (restoring.compareAndSet(false, true)) scope.launch {
                        runCatching { restorableKeys.count { HistoryRecycleUndo.restore(appContext, it) } }
                            .onSuccess { restored -> DuplicateScanCompletion.success("$restored of ${restorableKeys.size} files restored from Recycle Bin", "Undo complete") }
                            .onFailure { error -> DuplicateScanCompletion.success(error.message ?: "Could not restore these files. They remain in Recycle Bin.", "Undo unavailable") }
                        restoring.set(false)
                    }
                },
            )
        }
    }
}
