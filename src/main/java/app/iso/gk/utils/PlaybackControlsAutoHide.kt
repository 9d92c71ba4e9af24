/*
 * Schedules an automatic hide of playback controls on the main thread, tied to the activity
 * lifecycle and to preference changes. One Runnable is posted to a main-looper Handler. arm
 * cancels any pending post and reposts it with the configured timeout, but only while not closed,
 * resumed and auto-hide is enabled. Touches cancel the pending hide and rearm when the gesture
 * ends, while hold cancels without rearming. Pause stops the timer and resume restarts it, and
 * close (also run on destroy) stops everything and detaches the listener and observer.
 */
package app.iso.gk.utils

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class PlaybackControlsAutoHide(
    private val activity: FragmentActivity,
    private val hide: () -> Unit,
    private val show: () -> Unit,
    private val photo: () -> Boolean = { false },
) : DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private var resumed = false
    private val task = object : Runnable {
        override fun run() {
            // The flags are read again when the task runs, so a post that outlives close or pause
            // does nothing.
            if (closed || !resumed) return
            // Without window focus the hide is postponed by another full delay.
            if (activity.hasWindowFocus()) hide() else arm()
        }
    }
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "auto_hide" -> {
                // Toggling auto-hide first reveals the controls so they aren't stuck hidden, and
                // arm then posts only if the new value is enabled.
                show()
                arm()
            }

            "delay_seconds" -> arm()
        }
    }

    init {
        activity.lifecycle.addObserver(this)
        PlaybackControlsPrefs.prefs(activity).registerOnSharedPreferenceChangeListener(listener)
    }

    fun hold() {
        handler.removeCallbacks(task)
    }

    fun arm() {
        handler.removeCallbacks(task)
        if (!closed && resumed && PlaybackControlsPrefs.enabled(activity, photo())) {
            handler.postDelayed(task, PlaybackControlsPrefs.timeoutMs(activity, photo()).toLong())
        }
    }

    fun touch(event: MotionEvent) {
        handler.removeCallbacks(task)
        // Down and move events leave the controls up with no timer; a new countdown starts only on
        // finger-up or cancel.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) arm()
    }

    override fun onResume(owner: LifecycleOwner) {
        resumed = true
        arm()
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
        handler.removeCallbacks(task)
    }

    override fun onDestroy(owner: LifecycleOwner) = close()

    fun close() {
        closed = true
        handler.removeCallbacks(task)
        PlaybackControlsPrefs.prefs(activity).unregisterOnSharedPreferenceChangeListener(listener)
        activity.lifecycle.removeObserver(this)
    }
}
