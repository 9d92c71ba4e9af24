/*
 * Foreground service that shows the current backup or restore in an ongoing notification and stops
 * once that work ends. onCreate creates the channel, goes to the foreground and observes busy,
 * status and operationProgress on the model. Every change calls update, which posts a new
 * notification or stops the service. onDestroy removes the same three observers.
 */
package app.iso.gk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import app.iso.gk.R
import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.ui.BackupRestoreModel

class BackupOperationService : Service() {
    /**
     * The model is read again from BackupRestoreModel.current on every use; when it is null,
     * update stops the service.
     */
    private val model: BackupRestoreModel?
        get() = BackupRestoreModel.current

    private val changed = Observer<Any?> { update() }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                "backup_restore",
                "Backup and restore",
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        // The same id 4215 is used by notify in update, so each update replaces this notification.
        startForeground(4215, notification())
        model?.let {
            it.busy.observeForever(changed)
            it.status.observeForever(changed)
            it.operationProgress.observeForever(changed)
        }
    }

    private fun notification(): Notification {
        val progress = model?.operationProgress?.value
        val intent = Intent(this, BackupRestoreActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return NotificationCompat.Builder(this, "backup_restore")
            .setSmallIcon(R.drawable.ic_move)
            .setContentTitle("Backup & restore")
            .setContentText(progress?.label() ?: model?.status?.value ?: "Preparing…")
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    4215,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .setProgress(1000, progress?.value ?: 0, progress?.indeterminate != false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    private fun update() {
        // When busy is false or null, the service leaves the foreground and stops.
        if (model?.busy?.value == true) {
            getSystemService(NotificationManager::class.java).notify(4215, notification())
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        update()
        // The service is not restarted after the system kills it; each start checks busy again.
        return START_NOT_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // When the foreground time limit runs out, the running operation is interrupted before the
        // service stops.
        model?.interrupt()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        model?.let {
            // Must match the three registrations in onCreate.
            it.busy.removeObserver(changed)
            it.status.removeObserver(changed)
            it.operationProgress.removeObserver(changed)
        }
        super.onDestroy()
    }
}
