/*
 * Stores viewer volume, mute and brightness in one private preferences file and pushes brightness
 * into activity windows. Only media windows get the stored brightness: the fixed viewer types, or
 * any activity that has at least one owner from acquire. Every other window gets -1, so the system
 * value applies. install must run once. It registers a listener that reapplies brightness to all
 * tracked windows when the "brightness" key changes, plus lifecycle callbacks that track windows,
 * apply brightness on create and resume, clear it on pause and drop state on destroy.
 */
package app.iso.gk.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import app.iso.gk.ui.gallery.GalleryPagerActivity
import app.iso.gk.ui.viewer.AudioPlayerActivity
import app.iso.gk.ui.viewer.DuplicateCompareActivity
import app.iso.gk.ui.viewer.MusicPlayerActivity
import app.iso.gk.ui.viewer.PdfViewerActivity
import app.iso.gk.ui.viewer.VideoPlayerActivity
import java.util.Collections
import java.util.LinkedHashSet
import java.util.WeakHashMap

/** Playback settings shared by the viewer windows, stored in shared preferences. */
object ViewerPlaybackSettings {
    /**
     * Objects that requested media brightness, per activity; keys are weak, and destroy also
     * removes the entry.
     */
    private val owners = WeakHashMap<Activity, MutableSet<Any>>()
    /**
     * Weakly held created or resumed activities, so the listener can reach every live window.
     */
    private val windows: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Non-null once install has run; the field also keeps the listener strongly referenced, which
     * the preferences do not.
     */
    private var brightnessListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("viewer_playback", Context.MODE_PRIVATE)

    /** Player volume in range 0.0 to 1.0. */
    fun volume(context: Context): Float {
        val v = prefs(context).getFloat("volume", 1f)
        // A NaN or infinite value falls back to 1, and other values are clamped, so a stored 1.3
        // reads as 1.0.
        return if (v.isFinite()) v.coerceIn(0f, 1f) else 1f
    }

    /**
     * Each split pane has its own flag; until it is set, the pane follows the global muted flag.
     */
    fun paneMuted(context: Context, right: Boolean): Boolean =
        prefs(context).getBoolean(if (right) "splitRightMuted" else "splitLeftMuted", muted(context))

    fun setPaneMuted(context: Context, right: Boolean, muted: Boolean) {
        prefs(context).edit()
            .putBoolean(if (right) "splitRightMuted" else "splitLeftMuted", muted).apply()
    }

    fun muted(context: Context): Boolean =
        prefs(context).getBoolean("muted", false)

    fun effectiveVolume(context: Context): Float = if (muted(context)) 0f else volume(context)

    /** Negative value means use the system/window brightness. */
    fun brightness(context: Context): Float {
        val v = prefs(context).getFloat("brightness", -1f)
        // Negative or non-finite means no override. A stored 0 reads as 0.01, so the screen is
        // never driven fully dark.
        return if (v.isFinite() && v >= 0f) v.coerceIn(.01f, 1f) else -1f
    }

    /**
     * Resolves in order: the stored override, the window's own override, then the system setting
     * scaled from 0–255, where 64 gives about 0.25.
     */
    fun currentBrightness(activity: Activity): Float {
        brightness(activity).let { if (it >= 0f) return it }
        activity.window.attributes.screenBrightness.let {
            if (it >= 0f) return it.coerceIn(.01f, 1f)
        }
        return (Settings.System.getInt(
            activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128
        ) / 255f).coerceIn(.01f, 1f)
    }

    fun applyBrightness(activity: Activity) {
        val screenValue = if (mediaWindow(activity)) brightness(activity) else -1f
        // Skips reassigning attributes when the value is already in place, so the window is not
        // updated for nothing.
        if (activity.window.attributes.screenBrightness == screenValue) return
        activity.window.attributes = activity.window.attributes.also {
            it.screenBrightness = screenValue
        }
    }

    fun mediaWindow(a: Activity): Boolean =
        a is GalleryPagerActivity || a is VideoPlayerActivity ||
        a is MusicPlayerActivity || a is AudioPlayerActivity ||
        a is PdfViewerActivity || a is DuplicateCompareActivity ||
        owners[a]?.isNotEmpty() == true

    /**
     * Owners form a set, so acquiring twice with the same owner needs only one release.
     */
    fun acquire(a: Activity, owner: Any) {
        owners.getOrPut(a) { LinkedHashSet() }.add(owner)
        applyBrightness(a)
    }

    fun release(a: Activity, owner: Any) {
        // The map entry goes away with its last owner, so mediaWindow turns false and brightness
        // reverts.
        owners[a]?.run { remove(owner); if (isEmpty()) owners.remove(a) }
        applyBrightness(a)
    }

    fun volumeKey(a: Activity, event: KeyEvent): Boolean {
        if (!mediaWindow(a) ||
            event.keyCode !in listOf(
                KeyEvent.KEYCODE_VOLUME_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE
            )
        ) return false
        // Key-up of these keys also returns true, so the whole press is consumed, but only
        // key-down changes the volume.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                // Works as a toggle: at 0.6 it saves 0.6 and sets 0, and the next press restores
                // 0.6, or 1 if nothing was saved.
                val current = volume(a)
                if (current > 0f) {
                    prefs(a).edit().putFloat("volumeBeforeMute", current).apply()
                    setVolume(a, 0f)
                } else {
                    setVolume(a, prefs(a).getFloat("volumeBeforeMute", 1f))
                }
            } else {
                // Moves in steps of 0.05, and setVolume clamps, so 0.98 goes up to 1.0.
                setVolume(
                    a,
                    volume(a) + if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) .05f else -.05f
                )
            }
        }
        return true
    }

    fun install(application: Application) {
        if (brightnessListener != null) return
        brightnessListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "brightness") {
                // Iterates over a copy because the weak set can change meanwhile, and skips
                // destroyed windows.
                windows.toList().forEach { if (!it.isDestroyed) applyBrightness(it) }
            }
        }.also { prefs(application).registerOnSharedPreferenceChangeListener(it) }
        application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {
                windows += a; applyBrightness(a)
            }

            override fun onActivityResumed(a: Activity) {
                windows += a; applyBrightness(a)
            }

            override fun onActivityPaused(a: Activity) {
                // Pausing drops the override, and the next resume puts it back through
                // applyBrightness.
                a.window.attributes = a.window.attributes.apply {
                    screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
            }

            override fun onActivityDestroyed(a: Activity) {
                windows -= a; owners -= a
            }

            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        })
    }

    fun setVolume(context: Context, value: Float) {
        if (value.isFinite())
            prefs(context).edit().putFloat("volume", value.coerceIn(0f, 1f)).apply()
    }

    /**
     * Ignores non-finite input and clamps to 0.01–1; the installed listener then applies the new
     * value to all tracked windows.
     */
    fun setBrightness(context: Context, value: Float) {
        if (value.isFinite()) prefs(context).edit()
            .putFloat("brightness", value.coerceIn(.01f, 1f)).apply()
    }

    fun toggleMute(context: Context) {
        prefs(context).edit().putBoolean("muted", !muted(context)).apply()
    }
}
