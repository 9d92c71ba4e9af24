/*
 * Runs Nearby sharing as a foreground service with an ongoing notification. Each start command
 * first calls NearbyShare.init. The "off" action, sent by the notification's stop button, stops
 * discovery and ends the service when NearbyShare.working() is false. Any other start shows the
 * notification, and only the "discover" action then starts discovery. If startForeground fails, or
 * the service is destroyed, NearbyShare.serviceStopped() is called.
 */
package app.iso.gk.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.iso.gk.R
import app.iso.gk.ui.QuickSendActivity

class NearbyShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        NearbyShare.init(this)
        if (intent?.action == "off") {
            NearbyShare.stopDiscovery()
            // The service stays alive while NearbyShare.working() is true, even with discovery
            // off.
            if (!NearbyShare.working()) stopSelf()
            return START_NOT_STICKY
        }
        val channel =
            NotificationChannel(
                "nearby_share",
                "Nearby Quick Share",
                NotificationManager.IMPORTANCE_LOW,
            )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // Opens QuickSendActivity from the notification. It shares request code 47861 with the
        // stop intent, but one is an activity and the other a service, so they stay separate
        // PendingIntents.
        val open =
            PendingIntent.getActivity(
                this,
                47861,
                Intent(this, QuickSendActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val stop =
            PendingIntent.getService(
                this,
                47861,
                Intent(
                    this,
                    NearbyShareService::class.java,
                ).setAction("off"),
                PendingIntent.FLAG_IMMUTABLE or
                    PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // If the platform refuses foreground start with a RuntimeException, NearbyShare is told
        // the service stopped and the command ends without starting discovery.
        try {
            startForeground(
                47861,
                NotificationCompat
                    .Builder(this, "nearby_share")
                    .setSmallIcon(R.drawable.ic_share)
                    .setContentTitle("Nearby Quick Share")
                    .setContentText("Open to manage discovery and incoming shares")
                    .setContentIntent(open)
                    .setOngoing(true)
                    .addAction(
                        0,
                        "Stop discovery",
                        stop,
                    ).build(),
            )
        } catch (e: RuntimeException) {
            NearbyShare.serviceStopped()
            stopSelf()
            return START_NOT_STICKY
        }
        // Discovery starts only after the notification is in the foreground.
        if (intent?.action == "discover") NearbyShare.startDiscovery()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        NearbyShare.serviceStopped()
        super.onDestroy()
    }
}
