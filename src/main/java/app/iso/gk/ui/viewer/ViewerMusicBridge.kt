/*
 * Keeps one background music player and the viewer's video ExoPlayers from being heard at the same
 * time. When an audible video starts, the music is paused and its media id is remembered. The
 * music resumes once no audible video remains and the same item is still current and paused. With
 * a single video, each ExoPlayer and the music engine handle audio focus themselves. In split mode
 * the videos stop handling focus and this object holds one shared AudioFocusRequest for the whole
 * group, while the changingFocus flag keeps player callbacks from re-entering this logic.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.IdentityHashMap

object ViewerMusicBridge {
    /**
     * Keyed by identity, so each instance is tracked once whatever its equals says; the value is
     * the listener removed again on detach.
     */
    private val videos = IdentityHashMap<ExoPlayer, Player.Listener>()
    private val splitPanes = java.util.Collections.newSetFromMap(IdentityHashMap<ExoPlayer, Boolean>())
    /**
     * Group players paused by a transient focus loss, played again when AUDIOFOCUS_GAIN arrives.
     */
    private val resumeAfterFocus = java.util.Collections.newSetFromMap(IdentityHashMap<Player, Boolean>())
    private var audioManager: AudioManager? = null
    private var splitFocus: AudioFocusRequest? = null
    private var focusGranted = false
    /**
     * Reentrancy guard, because setAudioAttributes, pause and play fire listeners that would
     * otherwise call updateFocus or interruptForVideo recursively.
     */
    private var changingFocus = false
    var music: Player? = null
        private set
    private var musicEngine: ExoPlayer? = null
    /**
     * Media id of the music item paused for a video; resume happens only while the music is still
     * on this same item.
     */
    private var interruptedId: String? = null
    private var musicWasReady = false
    /**
     * For example, two ordinary videos give true and one ordinary video gives false, but one split
     * pane alone gives true.
     */
    private val split get() = splitPanes.isNotEmpty() || videos.size > 1
    private fun groupPlayers() = videos.keys.toList()
    private val musicListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) {
                // Any play request, including one from the user, cancels a pending resume.
                interruptedId = null
            } else if (musicWasReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS && hasAudibleVideo()) {
                interruptedId = music?.currentMediaItem?.mediaId
            }
            musicWasReady = playWhenReady
            updateFocus()
        }
    }

    private fun updateFocus() {
        if (changingFocus) return
        changingFocus = true
        try {
        val manager = audioManager ?: return
        if (split) {
            // In split mode no video handles focus itself, so the shared request below decides for
            // all of them.
            videos.keys.forEach { it.setAudioAttributes(AudioAttributes.DEFAULT, false) }
            // Built once and reused so that abandonAudioFocusRequest receives the same object that
            // was requested.
            val request = splitFocus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build())
                .setOnAudioFocusChangeListener { change ->
                    changingFocus = true
                    try {
                        if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        focusGranted = true
                        val targets = resumeAfterFocus.toList()
                        resumeAfterFocus.clear()
                        // Players detached while focus was away are dropped by this filter.
                        targets.filter { it in groupPlayers() }.forEach { it.play() }
                        } else {
                        focusGranted = false
                        resumeAfterFocus.clear()
                        // Only transient losses remember the players to resume on regain
                        groupPlayers().filter { it.playWhenReady }.forEach {
                            // A permanent AUDIOFOCUS_LOSS pauses without remembering; transient
                            // losses, including can-duck, pause and remember.
                            if (change != AudioManager.AUDIOFOCUS_LOSS) resumeAfterFocus += it
                            it.pause()
                        }
                    }
                    } finally {
                        changingFocus = false
                    }
                }.build()
            splitFocus = request
            if (hasAudibleVideo() && !focusGranted) {
                focusGranted = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                // A denied request pauses every group player, not just the audible one.
                if (!focusGranted) groupPlayers().forEach { it.pause() }
            }
            // Focus is kept while players wait in resumeAfterFocus, so the gain callback can still
            // arrive.
            if (!hasAudibleVideo() && resumeAfterFocus.isEmpty()) {
                splitFocus?.let(manager::abandonAudioFocusRequest)
                focusGranted = false
            }
        } else {
            splitFocus?.let(manager::abandonAudioFocusRequest)
            splitFocus = null
            focusGranted = false
            resumeAfterFocus.clear()
            // Leaving split mode hands focus back: a video handles it only if it wants audio, and
            // the music engine always does.
            videos.keys.forEach { it.setAudioAttributes(AudioAttributes.DEFAULT, wantsAudio(it)) }
            musicEngine?.setAudioAttributes(AudioAttributes.DEFAULT, true)
        }
    } finally {
        changingFocus = false
    }
    }

    fun stopVideosForAppClose() {
        interruptedId = null
        resumeAfterFocus.clear()
        // Clearing interruptedId first means the pause and stop events cannot resume the music.
        groupPlayers().forEach { it.pause(); it.stop() }
    }

    /**
     * Moves the music listener off any earlier player; engine defaults to the player when it is an
     * ExoPlayer, and null leaves attributes untouched.
     */
    fun attachMusic(player: Player, engine: ExoPlayer? = player as? ExoPlayer) { musicEngine = engine; music?.removeListener(musicListener); music = player; musicWasReady = player.playWhenReady; interruptedId = null; player.addListener(musicListener); updateFocus() }
    /**
     * Only the instance that is currently attached gets detached.
     */
    fun detachMusic(player: Player) { if (music === player) { player.removeListener(musicListener); music = null; musicEngine = null; interruptedId = null; updateFocus() } }
    fun attachVideo(player: ExoPlayer, context: Context, splitPane: Boolean = false) {
        // Refreshed on every call, even for a player that is already attached.
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (videos.containsKey(player)) return
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    interruptForVideo()
                } else {
                    // Posted to the main looper so the check runs after this callback, once player
                    // state has settled.
                    Handler(Looper.getMainLooper()).post { if (canResume()) resume() }
                }
            }
        }
        if (splitPane) splitPanes.add(player)
        videos[player] = listener
        player.addListener(listener)
        updateFocus()
    }

    fun detachVideo(player: ExoPlayer, resumeWhenClosed: Boolean = true) {
        videos.remove(player)?.let(player::removeListener)
        splitPanes.remove(player)
        resumeAfterFocus.remove(player)
        updateFocus()
        // Emptiness is checked again when the post runs, since a video may have been attached in
        // between.
        if (resumeWhenClosed && videos.isEmpty()) Handler(Looper.getMainLooper()).post { if (videos.isEmpty() && canResume()) resume() }
    }

    /**
     * Before STATE_READY the tracks are not known yet, so a non-zero volume alone counts as
     * wanting audio.
     */
    private fun wantsAudio(player: ExoPlayer): Boolean = player.volume > 0f && (player.playbackState != Player.STATE_READY || player.currentTracks.isTypeSupported(androidx.media3.common.C.TRACK_TYPE_AUDIO))
    private fun hasAudibleVideo(): Boolean = videos.any { (player, _) -> player.currentMediaItem != null && wantsAudio(player) && player.playWhenReady && player.playbackState != Player.STATE_ENDED }
    private fun interruptForVideo() {
        if (changingFocus) return
        val current = music ?: return
        if (hasAudibleVideo() && current.playWhenReady) {
            interruptedId = current.currentMediaItem?.mediaId
            current.pause()
        } else if (canResume()) resume()
    }
    /**
     * Muting sets volume to 0, so wantsAudio becomes false; interruptForVideo then pauses the
     * music on unmute or resumes it on mute.
     */
    fun setMuted(player: ExoPlayer, muted: Boolean, volume: Float) { player.volume = if (muted) 0f else volume; player.setAudioAttributes(AudioAttributes.DEFAULT, wantsAudio(player) && !split); updateFocus(); interruptForVideo() }
    /**
     * Example: music paused on item "a" with interruptedId "a" and no audible video resumes, but
     * if it was switched to "b" it stays paused.
     */
    private fun canResume(): Boolean = music?.currentMediaItem?.mediaId == interruptedId && interruptedId != null && music?.playWhenReady == false && !hasAudibleVideo()
    private fun resume() { if (!hasAudibleVideo()) { interruptedId = null; music?.play() } }
}
