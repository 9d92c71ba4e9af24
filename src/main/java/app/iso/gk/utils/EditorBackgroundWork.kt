package app.iso.gk.utils

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.iso.gk.R
import app.obvoto.shared.controls.CountOperation
import com.google.android.material.button.MaterialButton

/**
 * Keeps an editor's render, export or save running while the user is away from the screen.
 * Observers bound to it stay active from the editor's creation to its destruction, so results
 * still arrive while the editor is stopped. While the editor is away and busy, the job shows in
 * the operation dock ([edits]) and as a progress notification that [EditorProcessingService]
 * holds in the foreground.
 */
class EditorBackgroundWork(
    private val activity: ComponentActivity,
    private val busy: () -> Boolean,
    private val stage: () -> String,
    private val percent: () -> Int?,
    private val onBackground: () -> Unit = {},
    private val kind: CountOperation = CountOperation.VIDEO_EDIT,
) : LifecycleOwner {

    /** A running edit as the dock shows it; [open] brings its editor back. */
    class Edit(val kind: CountOperation, val stage: String, val percent: Int?, val open: PendingIntent)

    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    private val key = "edit:${System.identityHashCode(this)}"
    private val handler = Handler(Looper.getMainLooper())
    private var autoSave = false
    private var visibleAction: (() -> Unit)? = null

    /** True while the editor is not on screen. */
    var isAway = false
        private set

    private val open: PendingIntent by lazy {
        PendingIntent.getActivity(
            activity, key.hashCode(),
            Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    // Refreshes the dock entry and the notification once a second while the editor is away.
    private val tick = object : Runnable {
        override fun run() {
            if (!isAway) return
            if (busy()) publish() else clear()
            handler.postDelayed(this, 1_000L)
        }
    }

    init {
        registry.currentState = Lifecycle.State.RESUMED
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    isAway = false
                    handler.removeCallbacks(tick)
                    clear()
                    visibleAction?.let { action ->
                        visibleAction = null
                        action()
                    }
                }
                Lifecycle.Event.ON_STOP -> if (!activity.isChangingConfigurations) {
                    isAway = true
                    tick.run()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    handler.removeCallbacks(tick)
                    clear()
                    registry.currentState = Lifecycle.State.DESTROYED
                }
                else -> Unit
            }
        })
    }

    /** Adds "Continue in background" to the processing overlay: the result is saved when ready. */
    fun addButton(root: View) {
        (root as ViewGroup).addView(MaterialButton(activity).apply {
            text = "Continue in background"
            setOnClickListener {
                autoSave = true
                onBackground()
                activity.moveTaskToBack(true)
            }
        })
    }

    /** True once after the user sent the work to the background: the finished edit is to be saved. */
    fun consumeAutoSave(): Boolean = autoSave.also { autoSave = false }

    /** Runs [action] now when the editor is on screen, else when it comes back. */
    fun whenVisible(action: () -> Unit) {
        if (isAway) visibleAction = action else action()
    }

    fun saved() = finish("Saved", "The edited media was saved.")

    fun failure() = finish("Edit failed", "Open the editor to try again.")

    private fun finish(title: String, text: String) {
        autoSave = false
        clear()
        if (!isAway) return
        AppNotifications.post(
            activity, key.hashCode(),
            NotificationCompat.Builder(activity, AppNotifications.EDIT_COMPLETE)
                .setSmallIcon(icon())
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }

    private fun icon() = if (kind == CountOperation.PHOTO_EDIT) R.drawable.ic_edit_photo else R.drawable.ic_edit_video

    private fun publish() {
        val stage = stage()
        val percent = percent()
        edits[key] = Edit(kind, stage, percent, open)
        val notification = NotificationCompat.Builder(activity, AppNotifications.EDIT_PROGRESS)
            .setSmallIcon(icon())
            .setContentTitle(kind.label)
            .setContentText(stage)
            .setProgress(100, percent ?: 0, percent == null)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
        jobs[key] = notification
        if (!serviceRequested) {
            serviceRequested = true
            runCatching {
                ContextCompat.startForegroundService(activity, Intent(activity, EditorProcessingService::class.java))
            }.onFailure { serviceRequested = false }
        } else if (jobs.values.firstOrNull() === notification) {
            AppNotifications.post(activity, PROGRESS_ID, notification)
        }
    }

    private fun clear() {
        edits.remove(key)
        if (jobs.remove(key) != null && jobs.isEmpty()) {
            NotificationManagerCompat.from(activity).cancel(PROGRESS_ID)
            activity.stopService(Intent(activity, EditorProcessingService::class.java))
        }
    }

    companion object {
        // The foreground notification id of EditorProcessingService.
        private const val PROGRESS_ID = 7399

        /** Edits running while their editor is away, by key. */
        val edits: MutableMap<String, Edit> = LinkedHashMap()

        /** The progress notification of each running edit, by the same key. */
        val jobs: MutableMap<String, Notification> = LinkedHashMap()

        /** Set while a start of [EditorProcessingService] is pending or running. */
        @Volatile
        var serviceRequested = false
    }
}
