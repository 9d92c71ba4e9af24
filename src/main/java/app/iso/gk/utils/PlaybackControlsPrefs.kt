/*
 * Keeps the playback-control auto-hide settings in one private preferences file shared by photo
 * and video viewers. Every getter and setter goes through shared, which migrates the older
 * per-mode keys into the common "auto_hide" and "delay_seconds" keys once, guarded by a flag and a
 * lock. Delays are limited to DELAYS_SECONDS, with anything else reading as 10 seconds.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.ui.PlayerView
import app.obvoto.shared.screens.viewerChromeDelays

object PlaybackControlsPrefs {
    const val TIMEOUT_MS = 10_000
    val DELAYS_SECONDS: List<Int> = viewerChromeDelays

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("playback_controls", Context.MODE_PRIVATE)

    // Merges the former separate photo/video settings into the shared keys once.
    private fun shared(context: Context, photo: Boolean): SharedPreferences = synchronized(this) {
        val p = prefs(context)
        if (!p.getBoolean("shared_controls_v1", false)) {
            // The photo flag only picks which old key seeds the migration; a first call from a
            // video viewer copies video_auto_hide, else auto_hide, else true.
            val enabled = p.getBoolean(if (photo) "photo_auto_hide" else "video_auto_hide", p.getBoolean("auto_hide", true))
            val delay = p.getInt(if (photo) "photo_delay_seconds" else "video_delay_seconds", p.getInt("delay_seconds", 10)).let { if (it in DELAYS_SECONDS) it else 10 }
            // The per-mode keys are dropped in the same edit that sets the flag, so whichever mode
            // calls first decides the shared values.
            p.edit().putBoolean("auto_hide", enabled).putInt("delay_seconds", delay).putBoolean("shared_controls_v1", true)
                .remove("photo_auto_hide").remove("video_auto_hide").remove("photo_delay_seconds").remove("video_delay_seconds").apply()
        }
        p
    }

    fun enabled(context: Context, photo: Boolean = false): Boolean =
        shared(context, photo).getBoolean("auto_hide", true)

    fun setEnabled(context: Context, value: Boolean, photo: Boolean = false) {
        shared(context, photo).edit().putBoolean("auto_hide", value).apply()
    }

    fun delaySeconds(context: Context, photo: Boolean = false): Int =
        shared(context, photo).getInt("delay_seconds", TIMEOUT_MS / 1_000).let { if (it in DELAYS_SECONDS) it else TIMEOUT_MS / 1_000 }

    fun setDelaySeconds(context: Context, seconds: Int, photo: Boolean = false) {
        // Throws IllegalArgumentException for a delay outside the allowed list, so bad values are
        // never stored.
        require(seconds in DELAYS_SECONDS)
        shared(context, photo).edit().putInt("delay_seconds", seconds).apply()
    }

    fun timeoutMs(context: Context, photo: Boolean = false): Int = delaySeconds(context, photo) * 1_000

    fun apply(player: PlayerView) {
        // A timeout of 0 keeps the controller from hiding by itself; enabled with a 5-second delay
        // gives 5000. Video settings are read, since photo is left false.
        player.controllerShowTimeoutMs = if (enabled(player.context)) timeoutMs(player.context) else 0
    }
}
