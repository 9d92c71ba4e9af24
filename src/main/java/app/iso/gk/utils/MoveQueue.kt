/*
 * Runs media transfer jobs in the background and tracks each one by a request id. enqueue reserves
 * the job's media ids and starts MoveQueueService. It then submits the task to a ReadyTaskQueue,
 * which holds it until ScanTransferGuard reports it ready, and the task body runs under
 * transferLock. The resulting Deferred is kept so await can fetch it by id. When the job
 * completes, it frees the reservation, clears progress, lowers pendingCount and refreshes the
 * service on the main thread.
 */
package app.iso.gk.utils

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.iso.gk.sync.DeviceSync
import app.iso.gk.sync.SyncInstantUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object MoveQueue {
    const val EXTRA_REQUEST_ID = "move_queue_request_id"

    /**
     * SupervisorJob keeps one failed transfer from cancelling the scope and every other queued
     * transfer with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + TransferExecution.dispatcher)
    private val queue = ReadyTaskQueue(scope) { ScanTransferGuard.refreshQueuedBlockers() }
    val transferLock = Mutex()

    private val ids = AtomicLong()
    private val count = AtomicInteger()
    val pendingCount: Int get() = count.get()
    /**
     * Holds the media ids of outstanding jobs, so the same item cannot be queued by two
     * overlapping requests.
     */
    private val reserved = Collections.synchronizedSet(linkedSetOf<Long>())
    fun isReserved(id: Long) = reserved.contains(id)
    private val queuedProgress = ConcurrentHashMap.newKeySet<Long>()
    fun queuedProgressIds(): Set<Long> = queuedProgress.toSet()

    private val results = ConcurrentHashMap<Long, Deferred<Set<Long>>>()

    fun enqueue(
        app: Application,
        mediaIds: Set<Long>,
        progressId: Long? = null,
        blockedScope: ScanTransferScope = ScanTransferScope(emptySet(), unknown = true),
        waitForScans: Boolean = false,
        task: suspend () -> Set<Long>,
    ): Long {
        BackupReadOnly.requireWritable()
        synchronized(reserved) {
            // Rejects the whole request if any id is already reserved, before the count, progress
            // or service are touched.
            require(mediaIds.none(reserved::contains)) { "Some selected media are already queued" }
            reserved += mediaIds
        }
        val id = ids.incrementAndGet()
        count.incrementAndGet()
        progressId?.let(queuedProgress::add)

        // If the foreground service cannot start, the reservation, count and queued progress are
        // rolled back and the error goes to the caller.
        try {
            ContextCompat.startForegroundService(
                app,
                Intent(app, MoveQueueService::class.java),
            )
        } catch (error: Exception) {
            count.decrementAndGet()
            progressId?.let(queuedProgress::remove)
            reserved -= mediaIds
            throw error
        }
        val result = queue.submit({ ScanTransferGuard.queuedReady(blockedScope, progressId, waitForScans) }) {
            // A transfer stopped while waiting returns an empty result without taking the lock.
            if (progressId != null && TransferProgress.shouldStop(progressId)) return@submit emptySet()

            transferLock.withLock {
                // Only MOVE operations get the upload follow-up; the edit target is read before
                // and after the task, so an old and a new target each get afterMove once.
                val source = progressId?.let(TransferProgress::snapshot)?.operation ==
                    TransferProgress.Operation.MOVE
                val sourceFolder = source.takeIf { it }?.let {
                    DeviceSync.activeEditTarget(blockedScope.folders)
                }
                val result = task()
                if (source && result.isNotEmpty()) {
                    listOfNotNull(
                        sourceFolder,
                        DeviceSync.activeEditTarget(blockedScope.folders),
                    )
                        .distinct()
                        .forEach(SyncInstantUpload::afterMove)
                }
                result
            }
        }
        results[id] = result
        // This runs on success, failure or cancellation alike, so the reservation and pending
        // count are released in every case.
        result.invokeOnCompletion {
            reserved -= mediaIds
            progressId?.let {
                ScanTransferGuard.clearQueuedChoice(it)
                TransferProgress.finish(it)
                queuedProgress.remove(it)
            }
            count.decrementAndGet()
            Handler(Looper.getMainLooper()).post {
                MoveQueueService.refresh(app)
                DuplicateScanSession.transfersChanged()
            }
        }
        LibraryDebugLog.mark(
            app,
            "move.queue.accepted",
            "request=$id outstanding=$pendingCount",
        )
        // Keeps the map bounded: at id 200, completed entries below 72 are dropped and unfinished
        // ones stay.
        results.entries.removeAll { it.key < id - 128 && it.value.isCompleted }
        return id
    }

    /**
     * Unknown or pruned ids and failed tasks all yield an empty set; only cancellation is
     * rethrown.
     */
    suspend fun await(id: Long): Set<Long> = try {
        results[id]?.await().orEmpty()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptySet()
    }
}
