/*
 * Tears down a receiver by running each step in a fixed order. Every step is wrapped in
 * runCatching, so a step that throws (even with a cancellation) never stops the later ones. Each
 * failure is passed to a SyncTransferCleanup, and whatever its `failure` holds is returned to the
 * caller instead of thrown.
 */
package app.iso.gk.sync

internal object SyncReceiverShutdown {
    fun close(
        closeApproval: () -> Unit,
        finishReceipt: () -> Unit,
        settleQuickShare: () -> Unit,
        updateStorage: () -> Unit = {},
        closeStorage: () -> Unit = {},
        discardQuickStaging: () -> Unit,
        closeTransport: () -> Unit = {},
        releaseReceiver: () -> Unit
    ): Throwable? {
        val cleanup = SyncTransferCleanup()
        runCatching(closeApproval).onFailure { cleanup.record(it) }
        runCatching(finishReceipt).onFailure { cleanup.record(it) }
        // Settle the Quick Share receipt before shutting down transport or
        // storage; a failing step must not skip later cleanup.
        runCatching(settleQuickShare).onFailure { cleanup.record(it) }
        // Transport closes before storage is updated and closed, so storage is finalised with no
        // connection left open.
        runCatching(closeTransport).onFailure { cleanup.record(it) }

        runCatching(updateStorage).onFailure { cleanup.record(it) }
        runCatching(closeStorage).onFailure { cleanup.record(it) }
        runCatching(discardQuickStaging).onFailure { cleanup.record(it) }
        // Releasing the receiver is the last step, after staging has been discarded.
        runCatching(releaseReceiver).onFailure { cleanup.record(it) }

        return cleanup.failure
    }
}
