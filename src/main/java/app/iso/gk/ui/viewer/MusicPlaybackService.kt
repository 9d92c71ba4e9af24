package app.iso.gk.ui.viewer

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import app.iso.gk.R
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.MusicCoverStore
import app.iso.gk.utils.ViewerPlaybackSettings
import app.iso.gk.widgets.WidgetUpdates
import app.obvoto.shared.stopPlaybackOnAppClose

class MusicPlaybackService : MediaSessionService() {

    private var session: MediaSession? = null
    // Kept as fields: SharedPreferences holds its listeners weakly, so a
    // listener without a strong reference could be collected.
    private var volumeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var coverListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreate() {
        super.onCreate()
        // The player pauses itself on audio focus loss and when output becomes noisy, and
        // WAKE_MODE_LOCAL holds a wake lock so the CPU keeps decoding with the screen off.
        val exoPlayer: ExoPlayer = DecoderResources.createPlayer(this).apply {
            setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true)
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_LOCAL)
        }
        // Controllers are given the wrapping session player, which applies
        // the volume setting and the cover handling, not the ExoPlayer itself.
        val player = MusicSessionPlayer(this, exoPlayer)
        // The stored volume is applied before the listener exists, so the session starts at the
        // saved level even if the setting never changes.
        player.setVolume(ViewerPlaybackSettings.volume(this))
        volumeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "volume") {
                player.setVolume(ViewerPlaybackSettings.volume(this@MusicPlaybackService))
            }
        }
        ViewerPlaybackSettings.prefs(this).registerOnSharedPreferenceChangeListener(volumeListener)
        // Any change in the cover settings refreshes the cover right away.
        coverListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            player.refreshCover()
        }
        MusicCoverStore.prefs(this).registerOnSharedPreferenceChangeListener(coverListener)
        player.addListener(object : Player.Listener {
            // A new cover playback starts on every item transition, except a
            // playlist change that keeps the same track.
            private var coverTrack: String? = null
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED ||
                    coverTrack != item?.mediaId
                ) {
                    MusicCoverAdSession.gate.newPlayback()
                }
                // The last track is recorded on every transition, including to no item, so the
                // next playlist change compares against it.
                coverTrack = item?.mediaId
            }
            // A seek within the same item is reported to the cover gate.
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // A seek to another item arrives as an item transition and already starts a new
                // cover playback.
                if (reason == Player.DISCONTINUITY_REASON_SEEK &&
                    oldPosition.mediaItemIndex == newPosition.mediaItemIndex
                ) {
                    // Duration can be C.TIME_UNSET while the length is still unknown.
                    MusicCoverAdSession.gate.seek(newPosition.positionMs, player.duration)
                }
            }
            // Events arrive batched, so several changes in one batch give a single state update
            // and widget refresh.
            override fun onEvents(p: Player, events: Player.Events) {
                if (events.containsAny(
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_MEDIA_METADATA_CHANGED,
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                    )
                ) {
                    MusicPlaybackState.update(p)
                    WidgetUpdates.musicChanged(this@MusicPlaybackService)
                }
            }
        })
        // Seed the now-playing state for the fresh session.
        MusicCoverAdSession.gate.newPlayback()
        MusicPlaybackState.update(player)
        ViewerMusicBridge.attachMusic(player, exoPlayer)

        val launchIntent = Intent(this, MusicPlayerActivity::class.java)
        // FLAG_IMMUTABLE is required from Android 12, and FLAG_UPDATE_CURRENT reuses the
        // request-code-0 intent instead of stacking copies.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        setMediaNotificationProvider(
            DefaultMediaNotificationProvider(this).apply {
                setSmallIcon(R.drawable.ic_audiotrack)
            },
        )

        session = MediaSession.Builder(this, player)
            .setSessionActivity(pendingIntent)
            .setBitmapLoader(
                // Artwork is decoded to at most 512 px and the last result is cached.
                CacheBitmapLoader(
                    DataSourceBitmapLoader(
                        DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(),
                        DefaultDataSource.Factory(this),
                        null,
                        512,
                    ),
                ),
            )
            .build()
    }

    /**
     * Every controller gets the same session, or null once the service is destroyed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Closing the app stops both the viewer's videos and the music
        // session, then the service.
        stopPlaybackOnAppClose(ViewerMusicBridge::stopVideosForAppClose) {
            session?.player?.run {
                pause()
                stop()
            }
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Listeners are removed before the player is released so a late preference change cannot
        // reach a released player.
        volumeListener?.let { ViewerPlaybackSettings.prefs(this).unregisterOnSharedPreferenceChangeListener(it) }
        volumeListener = null
        coverListener?.let { MusicCoverStore.prefs(this).unregisterOnSharedPreferenceChangeListener(it) }
        coverListener = null
        session?.let {
            // The bridge drops the player before release, so it never holds a released instance.
            ViewerMusicBridge.detachMusic(it.player)
            // Releasing the session does not release its player.
            it.player.release()
            it.release()
        }
        session = null
        // The state is cleared before widgets refresh so they show nothing playing.
        MusicPlaybackState.clear()
        WidgetUpdates.musicChanged(this)
        super.onDestroy()
    }
}
