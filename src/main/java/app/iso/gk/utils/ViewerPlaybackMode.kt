/*
 * Saves the viewer playback mode by name under "mode" in a private preferences file and maps each
 * mode to a ViewerPlaybackOption that supplies its labels. nextVideo checks every other index once
 * in forward order and never the current one: with current 2 and flags [true, false, false, false]
 * it checks 3 and then 0, and returns 0. A list of size 0 or 1 gives null.
 */
package app.iso.gk.utils

import android.content.Context

import app.obvoto.shared.controls.ViewerPlaybackOption

enum class ViewerPlaybackMode(val option: ViewerPlaybackOption) {
    LOOP_ONE(ViewerPlaybackOption.LoopOne),
    PLAY_ONCE(ViewerPlaybackOption.PlayOnce),
    SLIDESHOW(ViewerPlaybackOption.Slideshow);

    val label: String get() = option.dialogLabel
    val shortLabel: String get() = option.shortLabel

    companion object {
        /**
         * valueOf throws for a stored name that matches no constant, and runCatching turns that
         * into LOOP_ONE.
         */
        fun get(c: Context): ViewerPlaybackMode = runCatching {
            valueOf(
                c.getSharedPreferences("viewer_playback_mode", Context.MODE_PRIVATE)
                    .getString("mode", LOOP_ONE.name)!!
            )
        }.getOrDefault(LOOP_ONE)

        /**
         * Writes to the same file and key that ViewerPlaybackModeControl listens to, so saving a
         * mode also triggers its change listener.
         */
        fun set(c: Context, mode: ViewerPlaybackMode) {
            c.getSharedPreferences("viewer_playback_mode", Context.MODE_PRIVATE)
                .edit()
                .putString("mode", mode.name)
                .apply()
        }

        // First index after current (wrapping around) whose flag is set, or null.
        fun nextVideo(current: Int, videoFlags: List<Boolean>): Int? =
            (1 until videoFlags.size)
                .map { (current + it).mod(videoFlags.size) }
                .firstOrNull { videoFlags[it] }
    }
}
