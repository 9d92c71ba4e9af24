/*
 * Foreground service that shows the transfer queue notification while MoveQueue has pending jobs
 * and stops itself once pendingCount reaches zero.
 */
package app.iso.gk.utils

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.IBinder

class MoveQueueService : Service() {
    companion object {
        /**
         * Static handle to the live instance so refresh can reach it; onDestroy clears it only if
         * it still points to itself, so a newer instance is kept.
         */
        private var running: MoveQueueService? = null

        fun refresh(app: Application) {
            TransferQueueNotifications.refresh(app)
            running?.update()
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        AppNotifications.register(this)
        try {
            // If the foreground start is refused, the failure is logged and the service stops
            // instead of crashing.
            startForeground(4203, TransferQueueNotifications.notification(application))
        } catch (error: RuntimeException) {
            LibraryDebugLog.mark(
                this,
                "move.queue.foreground.unavailable",
                error.javaClass.simpleName,
            )
            TransferQueueNotifications.refresh(application)
            stopSelf()
            return START_NOT_STICKY
        }
        update()
        return START_NOT_STICKY
    }

    private fun update() {
        if (MoveQueue.pendingCount == 0) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            TransferQueueNotifications.refresh(application)
        }
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // When the foreground time limit is hit, the notification is detached rather than removed,
        // so it stays visible after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH)
        TransferQueueNotifications.refresh(application)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        if (running === this) running = null
        super.onDestroy()
    }
}
