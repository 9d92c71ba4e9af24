/*
 * Wraps a player for a media session and rewrites the current item's metadata each time the base
 * class builds state. A custom cover from MusicCoverStore takes the place of embedded artwork, and
 * a bundled resource URI fills in only when the item has no artwork at all. refreshCover just
 * makes the base class call getState again.
 */
package app.iso.gk.ui.viewer

import android.content.Context
import android.net.Uri
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import app.iso.gk.utils.MusicArtwork
import app.iso.gk.utils.MusicCoverStore

class MusicSessionPlayer(
  private val context: Context,
  player: Player
) : ForwardingSimpleBasePlayer(player) {
  /**
   * Cache key for customBytes: the file is read only when the store returns a different path,
   * including a change to or from null.
   */
  private var customPath: String? = null
  private var customBytes: ByteArray? = null

  fun refreshCover() {
    invalidateState()
  }

  override fun getState(): SimpleBasePlayer.State {
    val state = super.getState()
    val metadata = player.mediaMetadata
    val current = player.currentMediaItem
    val cover = MusicCoverStore.file(context, current?.mediaId.orEmpty())

    // Custom covers larger than 1 MiB are ignored; read failures leave no artwork bytes.
    if (customPath != cover?.path) {
      customPath = cover?.path
      customBytes = cover
        ?.takeIf { it.length() <= 1024 * 1024 }
        ?.let { runCatching { it.readBytes() }.getOrNull() }
    }

    val custom = customBytes
    val overlay = metadata.buildUpon().apply {
      // Falls back from a blank title to the metadata's display title, then the item's display
      // title, then a fixed label.
      setTitle(metadata.title?.takeIf { it.isNotBlank() } ?: metadata.displayTitle ?: current?.mediaMetadata?.displayTitle ?: "Audio file")
      setArtist(metadata.artist?.takeIf { it.isNotBlank() })
      if (custom != null) {
        setArtworkData(custom, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        setArtworkUri(null)
      } else if (metadata.artworkData == null && metadata.artworkUri == null) {
        setArtworkUri(
          MusicArtwork.resource(current?.mediaId.orEmpty()).let {
            Uri.parse("android.resource://${context.packageName}/$it")
          }
        )
      }
    }.build()

    return state.buildUpon()
      .setPlaylist(player.currentTimeline, player.currentTracks, overlay)
      .build()
  }
}
