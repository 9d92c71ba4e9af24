/*
 * Installs, once per process, activity lifecycle callbacks that attach a TransferCompletion
 * presenter to each FragmentActivity and deliver pending transfer conflicts as a bottom sheet.
 * Presenters are kept per activity, rendered on resume and cleared on pause or destroy. Conflict
 * delivery is triggered both by changes to the pending request and by every resume, so a request
 * that arrives while no activity is resumed is shown later.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import app.iso.gk.ui.offcanvas.TransferConflictSheet

import java.util.WeakHashMap

object TransferFeedback {
    private var installed = false

    /** Registers completion presenters and conflict-sheet delivery for every activity. */
    fun install(application: Application) {
        // Repeated install calls return here, so the callbacks are registered at most once.
        if (installed) return
        installed = true
        val presenters = WeakHashMap<Activity, TransferCompletion.Presenter>()
        val mainHandler = Handler(Looper.getMainLooper())
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is FragmentActivity) {
                    presenters[activity] = TransferCompletion.Presenter(activity)
                    // Observing with the activity as owner ties the observer to its lifecycle;
                    // posting defers showing the sheet until the current dispatch finishes.
                    TransferConflicts.pending.observe(activity) { if (it != null) mainHandler.post { installConflicts(activity) } }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                if (activity.intent.getBooleanExtra("showTransferProgress", false)) {
                    // Removing the extra makes it one-shot, so a later resume of the same intent
                    // does not reopen the progress view.
                    activity.intent.removeExtra("showTransferProgress")
                    TransferProgress.state.value?.takeUnless(TransferProgress.State::done)?.let {
                        ActiveOperationDock.openTransferProgress(it.id)
                    }
                }
                // Posted so rendering runs after the resume callback completes.
                mainHandler.post {
                    presenters[activity]?.render()
                    TransferProgress.tick()
                    (activity as? FragmentActivity)?.let(::installConflicts)
                }
            }

            override fun onActivityPaused(activity: Activity) { presenters[activity]?.clear() }
            override fun onActivityDestroyed(activity: Activity) { presenters.remove(activity)?.clear() }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        })
    }

    /** Shows the conflict sheet for an unanswered request unless one is already shown. */
    private fun installConflicts(activity: FragmentActivity) {
        // Each step yields null to stop: the request must have an answer that is not yet completed
        // (a null answer stops too), the activity must be resumed, its state not saved, and no
        // sheet already tagged.
        TransferConflicts.pending.value?.takeIf { it.answer?.isCompleted == false }
            ?.takeIf { activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }
            ?.takeUnless { activity.supportFragmentManager.isStateSaved }
            ?.takeIf { activity.supportFragmentManager.findFragmentByTag("transfer-conflict") == null }
            ?.let { TransferConflictSheet().showNow(activity.supportFragmentManager, "transfer-conflict") }
    }
}
