/*
 * Runs the viewer playback mode for the current item. For photos, a main-thread timer advances the
 * item in a slideshow, stops after one interval, or keeps reposting itself. For videos, the
 * player's repeat mode and an ended-state listener do the same work. The flags mode, photo,
 * allowed and running are shared by the timer, the preference listener, the player listener and
 * the button dialog. Each change ends in schedule(), which reposts the timer and calls
 * onPhotoStateChanged. The init block registers with the preferences, the player and the
 * lifecycle, onDestroy unregisters from all of them, and the host calls showMedia for each item it
 * shows.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player

import app.iso.gk.ui.offcanvas.SharedChoiceDialog
import app.iso.gk.ui.viewer.SharedViewerPlaybackModeButton

class ViewerPlaybackModeControl(
    private val owner: LifecycleOwner,
    private val button: SharedViewerPlaybackModeButton,
    private val player: Player,
    private val advance: () -> Boolean
) : DefaultLifecycleObserver {

    private val prefs = button.context.getSharedPreferences("viewer_playback_mode", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This cached copy is reread from the preferences in showMedia and when "mode" changes.
     */
    private var mode = ViewerPlaybackMode.get(button.context)
    private var photo = false
    /**
     * When false, the photo timer stays off, video slideshow advance is skipped, and the repeat
     * mode is forced to REPEAT_MODE_ONE.
     */
    private var allowed = true
    private var running = false
    var onPhotoStateChanged: (() -> Unit)? = null

    /**
     * The conditions are checked again here because state may change while a post is pending. In
     * PLAY_ONCE the first tick clears running, so schedule() posts nothing further.
     */
    private val timer = Runnable {
        if (!photo || !running || !allowed || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@Runnable
        when (mode) {
            // A false result from advance means there was no next item, so the slideshow stops on
            // the current photo.
            ViewerPlaybackMode.SLIDESHOW -> if (!advance()) running = false
            ViewerPlaybackMode.PLAY_ONCE -> running = false
            ViewerPlaybackMode.LOOP_ONE -> Unit
        }
        schedule()
    }

    /**
     * Fires for edits made by this instance's dialogs and by any other writer to the file; a
     * "photoSeconds" change restarts the timer with the new delay.
     */
    private val changed = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "mode" -> {
                mode = ViewerPlaybackMode.get(button.context)
                running = photo && allowed && mode == ViewerPlaybackMode.SLIDESHOW
                apply()
            }
            "photoSeconds" -> schedule()
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only an ended video, in slideshow mode, while the owner is resumed, moves to the
            // next item.
            if (photo || !allowed || playbackState != Player.STATE_ENDED || mode != ViewerPlaybackMode.SLIDESHOW || !owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            running = true
            // When there is no next item, the current video restarts from the beginning.
            if (!advance()) {
                player.seekTo(0)
                player.play()
            }
        }
    }

    init {
        // handleEnded is false so that construction never advances or restarts an already-ended
        // video.
        apply(false)
        prefs.registerOnSharedPreferenceChangeListener(changed)
        player.addListener(listener)
        owner.lifecycle.addObserver(this)
        button.setOnClickListener {
            SharedChoiceDialog.show(
                button.context,
                "Playback mode",
                ViewerPlaybackMode.entries.map(ViewerPlaybackMode::label),
                mode.ordinal,
                "Photo duration",
                { showPhotoDurationDialog() },
                { selected ->
                    mode = ViewerPlaybackMode.entries[selected]
                    ViewerPlaybackMode.set(button.context, mode)
                    // For videos, running is left alone here, and apply() clears it unless the
                    // mode is SLIDESHOW.
                    if (photo) running = mode == ViewerPlaybackMode.SLIDESHOW
                    apply()
                }
            )
        }
    }

    fun showMedia(isVideo: Boolean, enabled: Boolean = true) {
        photo = !isVideo
        allowed = enabled
        mode = ViewerPlaybackMode.get(button.context)
        // Each newly shown photo starts its timer only in slideshow mode; apply(false) avoids
        // acting on an ended state carried over from the previous item.
        running = photo && allowed && mode == ViewerPlaybackMode.SLIDESHOW
        apply(false)
    }

    val hasPhotoTransport: Boolean
        get() = photo && allowed && mode == ViewerPlaybackMode.SLIDESHOW

    fun isPhotoPlaying() = photo && running

    fun togglePhoto() {
        if (!photo || !allowed) return
        // This can start the timer in any mode, because apply() is not called here to clear
        // running.
        running = !running
        schedule()
    }

    private fun apply(handleEnded: Boolean = true) {
        if (mode != ViewerPlaybackMode.SLIDESHOW) running = false
        button.mode = mode.option
        player.repeatMode = if (mode == ViewerPlaybackMode.LOOP_ONE || !allowed) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // The player listener reports STATE_ENDED only once, so a video that already ended before
        // the mode changed is handled here. It is restarted, or advanced in SLIDESHOW mode;
        // PLAY_ONCE leaves it ended.
        if (handleEnded && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !photo && allowed && player.playbackState == Player.STATE_ENDED && mode != ViewerPlaybackMode.PLAY_ONCE) {
            if (mode == ViewerPlaybackMode.SLIDESHOW) running = true
            if (mode != ViewerPlaybackMode.SLIDESHOW || !advance()) {
                player.seekTo(0)
                player.play()
            }
        }
        schedule()
    }

    private fun showPhotoDurationDialog() {
        // A stored duration outside this list, such as one written elsewhere, gives indexOf -1.
        val values = intArrayOf(2, 3, 5, 10, 15, 30)
        SharedChoiceDialog.show(
            button.context,
            "Photo duration",
            values.map { "$it seconds" },
            values.indexOf(prefs.getInt("photoSeconds", 5)),
            onSelect = { selected -> prefs.edit().putInt("photoSeconds", values[selected]).apply() }
        )
    }

    private fun schedule() {
        // Cancelling first keeps at most one timer pending; the delay is clamped, so a value of 5
        // becomes 5000 ms and 120 becomes 60000 ms.
        handler.removeCallbacks(timer)
        if (photo && running && allowed && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            handler.postDelayed(timer, prefs.getInt("photoSeconds", 5).coerceIn(1, 60) * 1000L)
        }
        // This is called even when nothing was posted, so a stopped timer still reaches the
        // listener.
        onPhotoStateChanged?.invoke()
    }

    override fun onCreate(owner: LifecycleOwner) = Unit

    override fun onResume(owner: LifecycleOwner) = schedule()

    /**
     * Only the pending post is cancelled; running is kept, so onResume continues the slideshow.
     */
    override fun onPause(owner: LifecycleOwner) = handler.removeCallbacks(timer)

    override fun onStart(owner: LifecycleOwner) = Unit

    override fun onStop(owner: LifecycleOwner) = Unit

    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacks(timer)
        prefs.unregisterOnSharedPreferenceChangeListener(changed)
        player.removeListener(listener)
        button.setOnClickListener(null)
    }
}
