package app.iso.gk.sync

// Waits on SyncScanPriority before the duplicate scan goes on;
// checkActive is handed through so the wait can stop when the pass is cancelled.
internal suspend fun awaitDuplicateScan(checkActive: () -> kotlin.Unit) {
    // Suspends the caller; checkActive is passed on without being called here.
    SyncScanPriority.awaitSync(checkActive)
}
