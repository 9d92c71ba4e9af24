/*
 * Shows a pair or unpair success banner once its root view is about to draw. The listener removes
 * itself, waits for the next animation frame, starts a countdown clock, logs a first-frame event
 * and announces the message. Dismissal is then rechecked on the visual handler until the clock
 * allows it.
 */
package app.iso.gk.utils

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import app.iso.gk.sync.SyncDiagnostics
import app.iso.gk.sync.SyncPairBannerClock

internal class PairPreDrawListener(
    private val root: View,
    private val receipt: DuplicateScanCompletion.PairReceipt,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing the listener first makes it fire only once, and returning true lets the pending
        // draw go ahead.
        root.viewTreeObserver.removeOnPreDrawListener(this)
        root.postOnAnimation { showBanner(root, receipt) }
        return true
    }

    private fun showBanner(view: View, receipt: DuplicateScanCompletion.PairReceipt) {
        // Stops if another view or receipt has replaced this one in the shared state, or if the
        // view is not shown.
        if (DuplicateScanCompletion.pairView !== view ||
            DuplicateScanCompletion.pairReceipt !== receipt ||
            !view.isShown
        ) return
        val clock = SyncPairBannerClock(receipt.durationMillis)
        clock.firstFrame(SystemClock.elapsedRealtime())
        receipt.clock = clock
        CompletionBannerView.countdown(view) {
            clock.remaining(SystemClock.elapsedRealtime())
        }
        SyncDiagnostics.event(
            if (receipt.title == "Device unpaired") {
                "unpair.success_banner_first_frame"
            } else {
                "pair.success_banner_first_frame"
            },
            mapOf(
                "receipt" to SyncDiagnostics.ref(receipt.id),
                "visibleMillis" to 0,
                "durationMillis" to receipt.durationMillis,
                "width" to view.width,
                "height" to view.height,
            ),
        )
        view.announceForAccessibility(receipt.message)
        DuplicateScanCompletion.visualHandler.postDelayed({
            dismissWhenDue(view, receipt, clock)
        }, clock.remaining(SystemClock.elapsedRealtime()))
    }

    private fun dismissWhenDue(
        view: View,
        receipt: DuplicateScanCompletion.PairReceipt,
        clock: SyncPairBannerClock,
    ) {
        if (DuplicateScanCompletion.pairView !== view ||
            DuplicateScanCompletion.pairReceipt !== receipt
        ) return
        val now = SystemClock.elapsedRealtime()
        if (clock.mayDismiss(now)) {
            DuplicateScanCompletion.dismissPair("timeout")
            return
        }
        // While the clock refuses, the check is reposted for the remaining time, with a delay of
        // at least 1 ms so it never reposts with no delay.
        DuplicateScanCompletion.visualHandler.postDelayed({
            dismissWhenDue(view, receipt, clock)
        }, clock.remaining(now).coerceAtLeast(1L))
    }
}
