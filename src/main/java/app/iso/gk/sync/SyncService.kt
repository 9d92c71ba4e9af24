/*
 * Runs device sync as a foreground service. Each start first posts the ongoing notification. Once
 * DeviceSync is ready, it initialises sync, observes SyncActivity.state and schedules a 5-second
 * refresh loop, which renews the wake lock, retries unpairing and refreshes pairing. Every
 * progress change rebuilds the notification under the same id and re-checks the partial wake lock.
 * If the system refuses or times out the foreground start, the service sets backgroundRestricted,
 * ends the activity and stops itself. onDestroy undoes each setup step, and the destroyed flag
 * stops a late whenReady callback from redoing them.
 */
package app.iso.gk.sync

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import app.iso.gk.R
import app.iso.gk.ui.MainActivity
import app.iso.gk.ui.QuickSendActivity
import app.iso.gk.utils.AppDiagnostics
import app.iso.gk.utils.AppNotifications
import app.iso.gk.utils.TransferDialogPrefs

class SyncService : Service() {

    companion object {
        @Volatile var backgroundRestricted = false
            private set
        /**
         * True from onCreate until the end of onDestroy.
         */
        @Volatile var running = false
            private set

        internal fun foregroundOpened() {
            backgroundRestricted = false
        }

        internal fun notification(c: Context, state: SyncActivity.State): Notification {
            // Fires a "stop" action back into onStartCommand. FLAG_UPDATE_CURRENT replaces an
            // existing PendingIntent with the same request code instead of keeping its old intent.
            val stop = PendingIntent.getService(
                c,
                47839,
                Intent(c, SyncService::class.java).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // A Quick Share tap opens QuickSendActivity. Any other state opens MainActivity with
            // extras that select the sync page.
            val openIntent = if (state.quickShare) {
                Intent(c, QuickSendActivity::class.java)
            } else {
                Intent(c, MainActivity::class.java)
                    .putExtra("showDeviceSync", true)
                    .putExtra("sync.page", "Sync")
            }
            val open = PendingIntent.getActivity(
                c,
                47839,
                openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // For Quick Share, hidden means the "quickshare" plugin is disabled; otherwise
            // SyncPreferences decides. When hidden, the title and text become generic, and the
            // subtext and progress bar are dropped.
            val hidden = if (state.quickShare) !TransferDialogPrefs.pluginEnabled(
                c,
                "quickshare",
            ) else SyncPreferences.hidden(c)
            // The progress bar shows completed of total while a sync is active and becomes
            // indeterminate when total is 0. A max of 0 removes the bar when hidden or inactive.
            // setOnlyAlertOnce keeps frequent progress reposts from alerting again.
            return NotificationCompat.Builder(c, "device_sync")
                .setSmallIcon(R.drawable.ic_move)
                .setContentTitle(
                    if (hidden) "obvoTo sync"
                    else if (state.quickShare) {
                        if (state.incoming) "Receiving Quick Share" else "Sending Quick Share"
                    } else if (state.active) {
                        if (state.incoming) {
                            "Incoming device sync"
                        } else {
                            "Syncing devices"
                        }
                    } else "obvoTo device sync",
                )
                .setContentText(if (hidden) "Background sync is active" else state.detail)
                .setStyle(NotificationCompat.BigTextStyle().bigText(if (hidden) "Background sync is active" else state.detail))
                .setSubText(
                    when {
                        hidden -> null
                        // For example, total 12 and completed 5 give "5 / 12 changes". With total
                        // 0, an active sync and completed 3, the next branch gives "3 files".
                        state.total > 0 -> "${state.completed} / ${state.total} changes"
                        state.active && state.completed > 0 -> "${state.completed} files"
                        else -> null
                    },
                )
                .setProgress(
                    if (hidden || !state.active) 0 else state.total,
                    if (hidden || !state.active) 0 else state.completed,
                    !hidden && state.active && state.total == 0,
                )
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stop)
                .build()
        }
    }

    /**
     * Runs the refresh loop on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Elapsed-realtime moment after which a held lock is acquired again.
     */
    private var wakeRenewAt = 0L
    /**
     * Keeps repeated starts from registering progressObserver more than once.
     */
    private var observing = false
    /**
     * Set in onDestroy so that a whenReady callback arriving after destruction returns without
     * starting sync.
     */
    private var destroyed = false
    /**
     * Posts under the same id passed to startForeground, so it replaces the foreground
     * notification instead of adding one.
     */
    private val progressObserver = Observer<SyncActivity.State> { state ->
        updateWakeLock()
        getSystemService(NotificationManager::class.java).notify(
            47839,
            notification(this, state),
        )
    }
    /**
     * Reposts itself every 5 s until onDestroy removes it or onStartCommand replaces it.
     */
    private val refresh = object : Runnable {
        override fun run() {
            updateWakeLock()
            SyncUnpair.retry(this@SyncService)
            if (DeviceSync.enabled(this@SyncService)) SyncPairing.refresh(this@SyncService)
            handler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    /**
     * The lock is not reference-counted, so repeated acquire calls do not stack and one release
     * frees it. For example, acquiring at t=0 sets the renewal time to 300000 ms. The 5-second
     * refresh then reacquires soon after that, well before the 10-minute timeout.
     */
    private fun updateWakeLock() {
        if (!SyncActivity.current.active && !SyncPairRelay.watching()) {
            if (wakeLock?.isHeld == true) wakeLock?.release()
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (wakeLock?.isHeld != true || now >= wakeRenewAt) {
            val lock = wakeLock ?: getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obvoTo:DeviceSync")
                .apply { setReferenceCounted(false) }
                .also { wakeLock = it }
            // Renew halfway through the ten-minute timeout.
            lock.acquire(10 * 60_000L)
            wakeRenewAt = now + 5 * 60_000L
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppNotifications.register(this)
        SyncDiagnostics.event(
            "connection.service_started",
            SyncConnectionDebug.fields() + mapOf(
                "startId" to startId,
                "outgoing" to (intent?.getBooleanExtra("outgoing", false) == true),
                "quickTap" to (intent?.getBooleanExtra("quickTap", false) == true),
                "stop" to (intent?.action == "stop"),
            ),
        )
        // The foreground start runs before every other branch, including stop. A RuntimeException
        // here is taken as the system refusing background work.
        try {
            startForeground(47839, notification(this, SyncActivity.current))
        } catch (error: RuntimeException) {
            AppDiagnostics.report("sync.foreground.rejected", error)
            pauseBackground("Sync waiting for Android background access. Open obvoTo to resume; completed files are retained.")
            return START_NOT_STICKY
        }
        // A stop still had to reach startForeground first. The service then stops sync and ends
        // without starting anything.
        if (intent?.action == "stop") {
            DeviceSync.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        DeviceSync.whenReady(this) {
            if (destroyed) return@whenReady
            DeviceSync.init(this)
            if (!observing) {
                observing = true
                SyncActivity.state.observeForever(progressObserver)
            }
            // Removing before posting keeps a single refresh loop across repeated starts.
            handler.removeCallbacks(refresh)
            handler.postDelayed(refresh, 1_000L)
            // A quick tap still initialises sync, observes progress and starts the refresh loop,
            // but skips push, relay, pairing and the server.
            if (intent?.getBooleanExtra("quickTap", false) == true) return@whenReady
            if (SyncPush.authorized(this)) SyncPush.start(this)
            SyncPairRelay.resume(this)
            SyncPairing.listen(this)
            // Outgoing starts do not run the local server.
            if (intent?.getBooleanExtra("outgoing", false) != true) {
                DeviceSync.serve()
            }
        }
        // A sticky restart may redeliver a null intent. Every extra then reads as false, so the
        // full path runs, including serve.
        return START_STICKY
    }

    /**
     * Ends the activity with the given detail and stops sync with false, the same argument
     * onDestroy uses, then stops the service.
     */
    private fun pauseBackground(detail: String) {
        backgroundRestricted = true
        SyncDiagnostics.event("service.background_paused")
        SyncActivity.end(detail)
        DeviceSync.stop(false)
        stopSelf()
    }

    /**
     * Runs when the system's time limit for this foreground service expires.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        pauseBackground("Sync waiting for Android background access. Open obvoTo to resume; completed files are retained.")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        SyncDiagnostics.event("connection.app_task_removed", SyncConnectionDebug.fields())
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Clears destroyed-sensitive state first, then releases resources in reverse of setup. running
     * becomes false only after sync has stopped.
     */
    override fun onDestroy() {
        SyncDiagnostics.event(
            "connection.service_destroyed",
            SyncConnectionDebug.fields() + mapOf(
                "backgroundRestricted" to backgroundRestricted,
            ),
        )
        destroyed = true
        SyncPush.stop()
        handler.removeCallbacks(refresh)
        if (wakeLock?.isHeld == true) wakeLock?.release()
        SyncActivity.state.removeObserver(progressObserver)
        observing = false
        DeviceSync.stop(false)
        running = false
        super.onDestroy()
    }
}
