package app.iso.gk.viewmodel

import android.net.Uri
import android.os.SystemClock
import app.iso.gk.model.MediaItemObj
import app.iso.gk.utils.DuplicateScanCheckpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref

// The candidate list is only built when it is actually needed for a pause or a checkpoint.
internal suspend fun DuplicateFinderViewModel.saveDiscoveryCheckpoint(
    scope: CoroutineScope,
    lastDiscoverySave: Ref.LongRef,
    scanTrees: List<Uri>,
    candidates: () -> List<MediaItemObj>
) {
    // Stops here if the scan was cancelled, before any save.
    scope.ensureActive()
    when {
        // A pause request saves at once, ignoring the 30-second interval.
        pauseRequested -> pauseDiscovery(scanTrees, candidates())
        // Autosave discovery progress at most every 30 seconds.
        SystemClock.elapsedRealtime() - lastDiscoverySave.element < 30_000L -> Unit
        else -> {
            // Only the candidates are stored; the other list is empty and the counters are zero.
            DuplicateScanCheckpoint.save(
                checkpointFile, DuplicateScanCheckpoint.Saved(
                    scanLabel, scanTrees, candidates(), emptyList(), 0, 0, true,
                    diagnosticId, scanOptions, true, automated = automated
                )
            )
            debug("checkpoint.discovery.auto")
            // The timer restarts only after save returns, so a throwing save retries next call.
            lastDiscoverySave.element = SystemClock.elapsedRealtime()
        }
    }
}
