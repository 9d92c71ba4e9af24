/*
 * Starts or toggles music playback for a list of tracks through a Media3 player. play reuses the
 * player in ViewerMusicBridge.music when one is present. Otherwise it builds a MediaController for
 * MusicPlaybackService asynchronously and continues on the main thread once connected.
 * applyPlayback then either toggles the current track or replaces the whole queue with the ordered
 * tracks that have a uri, keeping that ordered list in items.
 */
package app.iso.gk.ui.viewer

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.iso.gk.model.MediaItemObj

object MusicQueue {
    var items: List<MediaItemObj> = emptyList()

    fun play(context: Context, tracks: List<MediaItemObj>, index: Int) {
        // An out-of-range index or a track without a uri ends the call silently.
        val track = tracks.getOrNull(index) ?: return
        val uri = track.uri ?: return
        val existingPlayer = ViewerMusicBridge.music
        if (existingPlayer != null) {
            applyPlayback(uri, context, tracks, existingPlayer)
            return
        }
        // No player is bound yet: connect to the playback service first.
        val app = context.applicationContext
        val future = MediaController.Builder(
            app,
            SessionToken(app, ComponentName(app, MusicPlaybackService::class.java))
        ).buildAsync()
        // The listener runs on the main executor, so the toast and the player calls happen on the
        // main thread. A failed connection or playback error shows a toast.
        future.addListener({
            try {
                applyPlayback(uri, context, tracks, future.get())
            } catch (_: Exception) {
                Toast.makeText(app, "Music player could not start", Toast.LENGTH_SHORT).show()
            } finally {
                // Releases the controller once this single request has been applied.
                MediaController.releaseFuture(future)
            }
        }, ContextCompat.getMainExecutor(app))
    }

    // Toggles playback if the track is already current, otherwise loads the ordered queue and starts at it.
    private fun applyPlayback(
        uri: Uri,
        context: Context,
        tracks: List<MediaItemObj>,
        player: Player,
    ) {
        val currentUri = player.currentMediaItem?.mediaId
        if (currentUri == uri.toString()) {
            if (player.isPlaying) player.pause() else player.play()
            return
        }
        val list = MusicSongOrder.apply(context, tracks.filter { it.uri != null }).also { items = it }
        val mediaItems = list.map { item ->
            val mediaUri = item.uri!!
            MediaItem.Builder().setMediaId(item.uri.toString())
                .setUri(mediaUri)
                .setMediaMetadata(MediaMetadata.Builder().setDisplayTitle(item.nameRaw ?: item.name).build())
                .build()
        }
        // Tracks are matched by uri in the reordered list, so the index the caller passed only
        // selects which uri to start at.
        val targetIndex = list.indexOfFirst { it.uri == uri }
        player.setMediaItems(mediaItems, targetIndex, 0L)
        player.prepare()
        player.play()
    }
}
