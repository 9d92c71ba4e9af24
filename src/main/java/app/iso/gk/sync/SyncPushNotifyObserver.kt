package app.iso.gk.sync

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer

/** Cancels the notification once a sync is active or a new completion arrives, then stops observing. */
private class SyncPushNotifyObserver(private val initial: SyncActivity.State,
                                     private val context: Context,
                                     private val id: String) : Observer<SyncActivity.State> {
    override fun onChanged(state: SyncActivity.State) {
        // Identity comparison skips the completion seen at registration; && binds tighter than ||,
        // so any active state cancels.
        if (state.active || state.complete && state !== initial) {
            NotificationManagerCompat.from(context).cancel(id.hashCode())
            // Removing itself keeps later state changes from cancelling a newer notification.
            SyncActivity.state.removeObserver(this)
        }
    }
}
