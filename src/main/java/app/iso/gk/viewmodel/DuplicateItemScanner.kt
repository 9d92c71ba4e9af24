package app.iso.gk.viewmodel

import android.os.SystemClock

import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateDiagnostics
import app.iso.gk.utils.DuplicateFingerprintCache
import app.iso.gk.utils.DuplicateScanMemoryBudget
import app.iso.gk.utils.VideoSimilarity
import app.iso.gk.utils.WorkCoordinator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Fingerprints one media item for the duplicate scan:
 *  - skips items whose uri is no longer pending or that the user has removed,
 *  - runs the work through [WorkCoordinator.scan],
 *  - decides the cache revision, skipping cache lookup and the per-file
 *    revision probe entirely in metadata-only mode,
 *  - returns the [VideoSimilarity.Print] or the fallback name/size print,
 *  - coroutine-cancellation exceptions rethrow, memory-budget exhaustion rethrows,
 *  - other exceptions return `(null, false)`
 */
internal class DuplicateItemScanner(
    private val pendingKeys: Set<String>,
    private val model: DuplicateFinderViewModel,
    private val cache: DuplicateFingerprintCache,
    private val memoryBudget: DuplicateScanMemoryBudget,
) {
    /**
     * Process one [obj]. Returns null when the item is no longer pending or was
     * removed, otherwise `(print, servedFromCache)`.
     */
    suspend operator fun invoke(
        obj: MediaItemObj
    ): Pair<VideoSimilarity.Print?, Boolean>? {
        // Filtering here keeps items that are no longer pending or were removed from ever taking a
        // slot in WorkCoordinator.scan.
        if (obj.uri.toString() !in pendingKeys || model.wasRemoved(obj.id)) return null
        return WorkCoordinator.scan(model.diagnosticId) {
            // Cancellation is checked again inside the block because the scan may have been
            // canceled before this block ran.
            currentCoroutineContext().ensureActive()
            val started = SystemClock.elapsedRealtime()
            model.debug(
                "file.start",
                "id=${obj.id} uri=${DuplicateDiagnostics.token(obj.uri.toString())} type=${obj.mediaType} bytes=${obj.size}",
            )
            try {
                // In metadata-only mode the content fingerprint / revision is
                // irrelevant, so skip the per-file cache revision query too.
                val revision = if (model.scanOptions.metadataOnly) null else cache.revision(obj)
                val cachedPrint = if (model.scanOptions.metadataOnly) null else cache.get(obj, revision)
                var result = when {
                    // metadata-only: the print is the name+size synthetic one.
                    model.scanOptions.metadataOnly -> model.nameSizePrint(obj)
                    cachedPrint != null -> cachedPrint
                    else -> model.fingerprint(obj, currentCoroutineContext(), memoryBudget)
                }
                // Fall back to a name+size print marked with the "metadata:" digest.
                if (result == null && model.scanOptions.usesMetadataRules) {
                    // The "metadata:" digest prefix keeps this fallback out of the cache put
                    // below.
                    result = model.nameSizePrint(obj).copy(digest = "metadata:")
                }
                // Checking after fingerprinting stops a canceled scan from writing a print to the
                // cache.
                currentCoroutineContext().ensureActive()
                // Only freshly computed content prints are cached.
                if (
                    result != null && cachedPrint == null && model.scanOptions.needsContent && !result.digest.startsWith("metadata:") &&
                    !model.wasRemoved(obj.id)
                ) {
                    // Removal is re-checked because the item can be removed while it is being
                    // fingerprinted.
                    cache.put(obj, revision, result)
                }
                model.debug(
                    "file.complete",
                    "id=${obj.id} cache=${cachedPrint != null} revisionKnown=${revision != null} conclusive=${result != null} elapsedMs=${SystemClock.elapsedRealtime() - started}"
                )
                result to (cachedPrint != null)
            } catch (e: CancellationException) {
                model.debug("file.canceled", "id=${obj.id}")
                throw e
            } catch (e: DuplicateScanMemoryBudget.Exhausted) {
                // Memory exhaustion ends the scan instead of counting as a per-file error.
                throw e
            } catch (e: Exception) {
                model.debug("file.error", "id=${obj.id}", e)
                // A non-null pair with a null print is counted as skipped by the progress
                // callback.
                null to false
            }
        }
    }
}
