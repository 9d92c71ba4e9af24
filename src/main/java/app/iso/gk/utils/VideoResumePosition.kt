/*
 * Remembers a playback position for each video in private shared preferences, keyed by the SHA-256
 * hex of its URI. Both reads and saves pass through `validPosition`, and a save that resets to 0
 * deletes the entry.
 */
package app.iso.gk.utils

import android.content.Context
import java.security.MessageDigest

class VideoResumePosition(context: Context) {
    private val prefs = context.getSharedPreferences("video_resume_positions", Context.MODE_PRIVATE)
    private fun key(uri: String): String = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray()).joinToString("") { "%02x".format(it) }

    fun read(uri: String, duration: Long): Long = validPosition(prefs.getLong(key(uri), 0L), duration)

    fun save(uri: String, position: Long, duration: Long, ended: Boolean = false) {
        val safePosition = if (ended) 0L else validPosition(position, duration)
        val prefKey = key(uri)
        // A missing key reads as 0, so saving 0 for a video with no stored entry writes nothing.
        if (prefs.getLong(prefKey, 0L) == safePosition) return
        prefs.edit().apply {
            if (safePosition == 0L) remove(prefKey) else putLong(prefKey, safePosition)
        }.apply()
    }

    companion object {
        /**
         * A duration of 0 or less counts as unknown and keeps the position, while 90000 with a
         * duration of 60000 resets to 0.
         */
        fun validPosition(position: Long, duration: Long): Long = when {
            position <= 0 -> 0L
            duration > 0 && position >= duration -> 0L
            else -> position
        }
    }
}
