/*
 * Holds a foreground notification with the first line of the scan's progress message, refreshed on
 * each DuplicateScanSession change, until the session reports no work. onStartCommand must reach
 * startForeground before observing, and onDestroy detaches the observer.
 */
package app.iso.gk.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import app.iso.gk.R

/** Foreground service that keeps the process alive while duplicate scans run or wait. */
class DuplicateScanService : Service() {
    private val observer = Observer<Long> { update() }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppNotifications.register(this)
        try {
            startForeground(ID, notification())
        } catch (error: RuntimeException) {
            // Foreground work may be refused; the scan still runs while the app is open.
            LibraryDebugLog.mark(this, "duplicate.scan.foreground.unavailable", error.javaClass.simpleName)
            stopSelf()
            return START_NOT_STICKY
        }
        // Removing before adding leaves one registration however many times the service is
        // started.
        DuplicateScanSession.changes.removeObserver(observer)
        DuplicateScanSession.changes.observeForever(observer)
        return START_NOT_STICKY
    }

    private fun notification() = NotificationCompat.Builder(this, "duplicate_scan")
        .setSmallIcon(R.drawable.ic_duplicates)
        .setContentTitle("Scanning for duplicates")
        .setContentText(DuplicateScanSession.progress.value?.message?.lineSequence()?.firstOrNull().orEmpty())
        .setOngoing(true)
        .setSilent(true)
        .build()

    /**
     * Each change reposts the notification under the same id, or, once no scan runs or waits,
     * removes it and ends the service.
     */
    private fun update() {
        if (DuplicateScanSession.hasWork()) {
            AppNotifications.post(this, ID, notification())
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        DuplicateScanSession.changes.removeObserver(observer)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        /**
         * Shared by startForeground and every repost, so updates replace the foreground
         * notification.
         */
        const val ID = 4202
    }
}
