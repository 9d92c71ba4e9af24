/*
 * Serves as a shared app widget provider whose subclasses differ only by the kind string passed to
 * WidgetUpdates.render. Refresh broadcasts, system updates and option changes all render that kind
 * on WidgetUpdates.scope. Each holds the broadcast open with goAsync until rendering ends.
 * Previous, play and next broadcasts connect a MediaController to MusicPlaybackService and send
 * the command. They then notify the music widgets and release the controller through one guarded
 * finish.
 */
package app.iso.gk.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.iso.gk.ui.viewer.MusicPlaybackService
import app.iso.gk.utils.AppLock
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.launch

open class GalleryWidget(private val kind: String) : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            REFRESH -> {
                // goAsync lets the coroutine outlive onReceive, and the finally block finishes the
                // pending result even if render throws.
                val pending = goAsync()
                WidgetUpdates.scope.launch {
                    try {
                        WidgetUpdates.render(context, kind)
                    } finally {
                        pending.finish()
                    }
                }
            }

            PREVIOUS, PLAY, NEXT -> {
                // With the app lock on, transport commands are dropped before goAsync, so nothing
                // is left to finish.
                if (AppLock.enabled(context)) return
                val pending = goAsync()
                val mainHandler = Handler(Looper.getMainLooper())
                // Building the token or controller can throw right away; that path finishes the
                // pending result itself, since no future exists yet to release.
                val future: ListenableFuture<MediaController> = try {
                    val app = context.applicationContext
                    val token = SessionToken(
                        app,
                        ComponentName(app, MusicPlaybackService::class.java)
                    )
                    MediaController.Builder(app, token).buildAsync()
                } catch (e: Exception) {
                    Log.w("GalleryWidgets", "Playback unavailable", e)
                    pending.finish()
                    return
                }
                // The timeout runs through the main handler and the listener through the main
                // executor, so this plain flag is only touched on the main thread. It lets
                // whichever comes first release the future and finish the broadcast, making the
                // later call a no-op.
                var finished = false
                fun finish() {
                    if (!finished) {
                        finished = true
                        MediaController.releaseFuture(future)
                        pending.finish()
                    }
                }
                // Give up on the controller if it is not ready within 7 seconds
                mainHandler.postDelayed({ finish() }, 7_000L)
                future.addListener({
                    // Once the timeout has fired, the command is skipped, because the controller
                    // is already released.
                    if (finished) return@addListener
                    // Failures from get() or the controller calls are swallowed, so the refresh
                    // and finish below still run.
                    runCatching {
                        val controller = future.get()
                        // An empty playlist sends no command, but the widgets are still refreshed.
                        if (controller.mediaItemCount > 0) {
                            when (intent.action) {
                                PREVIOUS -> controller.seekToPreviousMediaItem()
                                // PLAY toggles, pausing if playing and playing otherwise.
                                PLAY -> if (controller.isPlaying) controller.pause() else controller.play()
                                NEXT -> controller.seekToNextMediaItem()
                            }
                        }
                    }
                    // Refresh the music widgets shortly after the command
                    mainHandler.postDelayed({
                        WidgetUpdates.musicChanged(context)
                        // The controller stays connected until after this 400 ms delay.
                        finish()
                    }, 400L)
                }, context.mainExecutorCompat())
            }

            else -> super.onReceive(context, intent)
        }
    }

    /**
     * Renders by kind, the same way as a REFRESH broadcast.
     */
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray
    ) {
        val pending = goAsync()
        WidgetUpdates.scope.launch {
            try {
                WidgetUpdates.render(context, kind)
            } finally {
                pending.finish()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        id: Int,
        options: Bundle
    ) {
        // An options change, such as a resize, reuses the update path for just that widget.
        onUpdate(context, manager, intArrayOf(id))
    }

    override fun onDeleted(context: Context, ids: IntArray) {
        // Only the Albums kind keeps per-widget album selections, so each deleted id's entry is
        // removed for that kind alone.
        if (kind != "Albums") return
        ids.forEach { AlbumWidgetSelection.remove(context, it) }
    }

    /**
     * These are the actions onReceive dispatches on; any other action falls through to the default
     * provider handling.
     */
    companion object {
        const val REFRESH = "app.iso.gk.widget.REFRESH"
        const val PREVIOUS = "app.iso.gk.widget.PREVIOUS"
        const val PLAY = "app.iso.gk.widget.PLAY"
        const val NEXT = "app.iso.gk.widget.NEXT"
    }
}
