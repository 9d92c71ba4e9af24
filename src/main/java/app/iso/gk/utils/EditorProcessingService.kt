/*
 * Keeps pending editor jobs alive by running a foreground service that shows the notification of
 * one pending job and holds a partial wake lock. onStartCommand registers notifications, promotes
 * the service to the foreground with a type chosen by SDK level, then stops itself when
 * EditorBackgroundWork.jobs is empty. onTimeout and onDestroy end the run, releasing the lock and
 * clearing EditorBackgroundWork.serviceRequested.
 */
package app.iso.gk.utils

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/** Foreground service that keeps pending editor background jobs running. */
class EditorProcessingService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppNotifications.register(this)
        // Any job's notification will do; with no jobs the service stops before startForeground,
        // so nothing is shown.
        val notification: Notification = EditorBackgroundWork.jobs.values.firstOrNull()
            ?: run {
                stopSelf()
                return START_NOT_STICKY
            }
        // API 35 and up uses the media-processing type, Q through 34 uses data sync, and older
        // releases take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            startForeground(
                7399,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                7399,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(7399, notification)
        }
        // Repeated start commands reach this line, and the null check keeps one instance from
        // acquiring a second lock.
        if (wakeLock == null) {
            val powerManager = getSystemService(PowerManager::class.java)
            val lock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "obvoTo:editor"
            )
            // The wake lock releases itself after six hours at most.
            lock.acquire(6 * 60 * 60 * 1_000L)
            wakeLock = lock
        }
        // Nothing left to process: stop right away.
        if (EditorBackgroundWork.jobs.isEmpty()) stopSelf()
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // The platform's foreground service time limit was reached; stop gracefully.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // The timed acquire may already have lapsed, and releasing a lock that is not held throws,
        // hence the isHeld check.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        EditorBackgroundWork.serviceRequested = false
        super.onDestroy()
    }
}
