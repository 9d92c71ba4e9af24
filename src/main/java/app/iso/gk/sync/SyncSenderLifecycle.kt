/*
 * Wraps a sender's work so that four release steps (updateStorage, closeStorage, finishProgress
 * and releaseSender) run on both success and failure. Each step is guarded, so a step that throws
 * does not skip the ones after it.
 */
package app.iso.gk.sync

/** Runs [run], then always runs the release steps in order, recording any failure they throw. */
internal fun <T> runSyncSender(
    onFailure: (Throwable, SyncTransferCleanup) -> Unit,
    updateStorage: () -> Unit,
    closeStorage: () -> Unit = {},
    finishProgress: () -> Unit,
    releaseSender: () -> Unit,
    reportCleanupFailure: (Throwable) -> Unit,
    run: () -> T,
): T {
    val cleanup = SyncTransferCleanup()
    val result = try {
        run()
    } catch (error: Throwable) {
        // A failure while recording the onFailure error is thrown instead of the original error.
        var thrown = error
        try {
            // onFailure receives the same cleanup collector, so whatever it records and the later
            // release steps end up together.
            onFailure(error, cleanup)
        } catch (failure: Throwable) {
            try {
                cleanup.record(failure)
            } catch (recordFailure: Throwable) {
                thrown = recordFailure
            }
        }
        try {
            updateStorage()
        } catch (failure: Throwable) {
            cleanup.record(failure)
        }
        try {
            closeStorage()
        } catch (failure: Throwable) {
            cleanup.record(failure)
        }
        try {
            finishProgress()
        } catch (failure: Throwable) {
            cleanup.record(failure)
        }
        try {
            releaseSender()
        } catch (failure: Throwable) {
            cleanup.record(failure)
        }
        cleanup.failure?.let { cleanupFailure ->
            if (error !== cleanupFailure) error.addSuppressed(cleanupFailure)
            runCatching { reportCleanupFailure(cleanupFailure) }
        }
        throw thrown
    }
    try {
        updateStorage()
    } catch (failure: Throwable) {
        cleanup.record(failure)
    }
    try {
        closeStorage()
    } catch (failure: Throwable) {
        cleanup.record(failure)
    }
    try {
        finishProgress()
    } catch (failure: Throwable) {
        cleanup.record(failure)
    }
    try {
        releaseSender()
    } catch (failure: Throwable) {
        cleanup.record(failure)
    }
    // On success a cleanup failure is only reported, and the result is still returned.
    cleanup.failure?.let { runCatching { reportCleanupFailure(it) } }
    return result
}
