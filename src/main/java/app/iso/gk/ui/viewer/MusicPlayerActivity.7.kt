package app.iso.gk.ui.viewer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.utils.RecycleBinUtil
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.ViewerFavoritesActions
import app.iso.gk.utils.isGranted
import app.iso.gk.utils.shareMedia
import com.google.android.material.bottomsheet.BottomSheetDialog
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is an excerpt: one part of the MusicPlayerActivity class. This part handles the
// queue label and its sheets, album browsing, loading favorite and album music into the player,
// song actions such as share, rename and delete, and resolving the favorite state of the
// current track. It uses these members declared in the other parts:
//   private val deletion: DeleteMediaViewModel
//   private val favorites: FavoritesViewModel
//   private fun setFavoriteActive(z: Boolean)
//   private fun setFavoriteEnabled(z: Boolean)
//   private fun setFavoriteVisible(z: Boolean)
//   private fun setQueueTitle(s: String?)
//   private fun setQueueDescription(s: String)
//   private fun trackTitle(item: MediaItem, metadata: MediaMetadata? = null): String
//   private fun refreshSubtitle()
//   fun refresh()
@AndroidEntryPoint
class MusicPlayerActivity : Hilt_MusicPlayerActivity(), MusicPlayerActionsSheet.Host {
    var controller: MediaController? = null
    var favoriteMedia: MediaItemObj? = null
    private var favoriteUri: Uri? = null
    var queueSettingsSong: MediaItemObj? = null
    private var favoriteBusy = false
    private var favoriteLookup: Job? = null
    private var deleting = false
    private var resumeAfterDelete = false

    private val transferPicker: ActivityResultLauncher<Intent>
    private val tagsEditor: ActivityResultLauncher<Intent>
    private val audioPermission: ActivityResultLauncher<String>

    private var queueDialog: BottomSheetDialog? = null

    private var countPhase = 0
    private lateinit var upcoming: List<Int>
    private val queueSongs: MusicQueueUi.Songs

    fun updateQueueLabel() {
        val count = upcoming.size
        val countText = if (count == 0) {
            "0 tracks"
        } else "${count}${if (count == 100) "+" else ""} ${if (count == 1) "track" else "tracks"}"
        val label = upcoming.firstOrNull()?.let { controller?.getMediaItemAt(it) }?.let(::trackTitle)
        // countPhase picks the title: 1 shows the count, 2 the next song's title, anything else
        // "Up next". The description always carries the count.
        val primary = when (countPhase) {
            1 -> countText
            2 -> label ?: "No upcoming song"
            else ->  "Up next"
        }
        setQueueTitle(primary)
        setQueueDescription("Up next · $countText")
    }

    fun openSongSettings(item: MediaItemObj) {
        queueSettingsSong = item
        MusicPlayerActionsSheet.show(supportFragmentManager)
    }

    private fun showUpNext() {
        if (queueDialog?.isShowing == true) return
        val new = MusicQueueUi.show(this,
            "Up next", queueSongs, "No upcoming songs",
            upcoming.size, 100,
            onBinding = ::addLeadingQueueSnapshotRow,
            dismissed = { queueDialog = null }
        ).dialog
        queueDialog = new
        updateQueueLabel()
    }

    private var albumsDialog: BottomSheetDialog? = null
    private var albumSongsDialog: BottomSheetDialog? = null

    fun showMusicAlbums() {
        if (albumsDialog?.isShowing == true) return

        val permission = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else Manifest.permission.READ_EXTERNAL_STORAGE

        if (!permission.isGranted(this)) {
            audioPermission.launch(permission)
            return
        }
        albumsDialog = MusicAlbumSheet.show(
            this,
            { album ->
                loadMusicQueue(album.mediaItems)
                // Album playback always starts at the first track, replacing any position kept by
                // loadMusicQueue.
                controller?.seekToDefaultPosition(0)
            },
            { album, titles ->
                if (albumSongsDialog?.isShowing == true) return@show

                lateinit var dialog: BottomSheetDialog
                dialog = MusicQueueUi.showSongs(
                    this, album.name, album.mediaItems,
                    { item -> titles[item.id] ?: (item.nameRaw ?: item.name) },
                    { item -> openSongSettings(item) },
                    { index ->
                        MusicQueue.play(this, album.mediaItems, index)
                        // Both album sheets close once playback of the chosen song starts.
                        albumSongsDialog?.dismiss()
                        albumsDialog?.dismiss()
                    },
                    dismissed = {
                        albumSongsDialog = null
                    }
                ).dialog
                albumSongsDialog = dialog
            },
            { albumsDialog = null }
        )
    }

    fun loadFavoriteMusic() {
        if (controller == null) return

        val queue = favorites.favorites.value.orEmpty()
            .filter {
                it.isAudio && it.uri != null && !RecycleBinUtil.isRecycleBinMedia(it)
            }
            .distinctBy { it.uri }

        if (queue.isEmpty()) {
            Toast.makeText(
                this,
                "No favorited music yet",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        loadMusicQueue(queue)
    }

    private fun loadMusicQueue(input: List<MediaItemObj>) {
        val queue = MusicSongOrder.apply(this, input)

        val player = controller ?: return
        if (queue.isEmpty()) return

        // If the playing track is in the new queue, keep its index and position, so reloading does
        // not restart it; otherwise start at index 0 from 0 ms.
        val startLocal = queue.indexOfFirst {
            it.uri.toString() == player.currentMediaItem?.mediaId
        }
        val startPosition = if (startLocal >= 0) player.currentPosition else 0L

        MusicQueue.setItems(queue)
        player.setMediaItems(
            queue.map {
                MediaItem.Builder()
                    .setMediaId(it.uri.toString())
                    .setUri(it.uri!!)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setDisplayTitle(it.nameRaw ?: it.name)
                            .build()
                    )
                    .build()
            },
            startLocal.coerceAtLeast(0),
            startPosition
        )
        player.prepare()
        player.play()
        refresh()
    }

    fun showSongOptions() {
        // A null song means the action sheet acts on the currently playing track.
        queueSettingsSong = null
        MusicPlayerActionsSheet.show(supportFragmentManager)
    }

    override fun musicItemRecycled(): Boolean {
        val item = queueSettingsSong ?: favoriteMedia
        return item != null && RecycleBinUtil.isRecycleBinMedia(item)
    }

    override fun musicActionsAvailable() = (queueSettingsSong ?: favoriteMedia) != null && !deleting

    override fun musicControlsAvailable(): Boolean {
        val item = queueSettingsSong
        // Playback controls apply only when no song is picked or the picked song is the one
        // playing.
        return item == null || item.uri.toString() == controller?.currentMediaItem?.mediaId
    }

    override fun onMusicAction(action: String) {
        val item = queueSettingsSong ?: favoriteMedia ?: return
        if (deleting) return
        when (action) {
            "Rename" -> tagsEditor.launch(MusicTagsActivity.intent(this, item))
            "Edit ID3 tags" -> tagsEditor.launch(MusicTagsActivity.intent(this, item))
            "Change song cover" -> tagsEditor.launch(MusicTagsActivity.intent(this, item, true))
            "Favorite" -> if (queueSettingsSong == null) {
                toggleFavorite()
            } else {
                favorites.toggleFavorite(item)
            }
            "Add to playlist" -> MusicPlaylists.choose(this, item)
            "Copy", "Move" -> ViewerFavoritesActions.transfer(
                this,
                listOf(item),
                copy = action == "Copy"
            ) { transferPicker.launch(it) }
            "Share" -> shareMedia(item)
            "Delete" -> {
                // Guarded by deleting so a second confirmation or tap cannot start a second
                // delete. Whether playback was running is recorded before the pause.
                val run = {
                    if (!deleting) {
                        deleting = true
                        resumeAfterDelete = controller?.playWhenReady == true
                        controller?.pause()
                        deletion.deleteMedia(item)
                    }
                }
                val recycled = RecycleBinUtil.isRecycleBinMedia(item)
                // Confirmation may be skipped only for a move to the recycle bin; permanent
                // deletion always asks.
                if (SettingsSharedPrefs.shouldSkipDeleteConfirmation(this)
                    && !recycled) run() else
                    showSharedConfirmation(
                        this,
                        if (recycled) "Permanently delete song?"
                        else "Move to Recycle Bin?",
                        item.nameRaw ?: item.name,
                        getString(R.string.delete),
                        getString(android.R.string.cancel),
                        this,
                        "music-delete-confirmation",
                        run
                    )
            }
            "Up next" -> showUpNext()
            "Albums" -> showMusicAlbums()
        }
    }

    fun toggleFavorite() {
        val item = favoriteMedia ?: return
        if (favoriteBusy || RecycleBinUtil.isRecycleBinMedia(item)) return
        // While busy, repeated taps are ignored and the button is shown disabled.
        favoriteBusy = true
        refreshFavorite()
        // invokeOnCompletion runs on completion, failure or cancel, and not necessarily on the
        // main thread, so the busy flag is always cleared and the views are touched on the UI
        // thread.
        favorites.toggleFavorite(item).invokeOnCompletion {
            runOnUiThread {
                favoriteBusy = false
                refreshFavorite()
            }
        }
    }

    private fun refreshFavorite() {
        val current = favoriteMedia
        setFavoriteActive(
            current != null &&
                    favorites.favorites.value.orEmpty().any { it.id == current.id }
        )
        setFavoriteEnabled(favoriteMedia != null && !favoriteBusy)
        // Recycle-bin items hide the favorite button; with no resolved item it stays visible but
        // disabled.
        setFavoriteVisible(current == null || !RecycleBinUtil.isRecycleBinMedia(current))
    }

    private fun resolveFavoriteMedia() {
        val currentItem = controller?.currentMediaItem
        // The URI comes from the playback configuration, or from a mediaId that parses with a
        // scheme; loadMusicQueue sets mediaId to the URI string.
        val uri = currentItem?.localConfiguration?.uri
            ?: currentItem?.mediaId?.let(Uri::parse)
                ?.takeIf { it.scheme != null }
        // The same URI means the same track, so there is no new lookup and the favorite state is
        // not reset.
        if (favoriteUri == uri) return
        favoriteUri = uri
        // Drop any lookup still running for the previous track and clear its state first, so the
        // old song's favorite mark never shows on the new one.
        favoriteLookup?.cancel()
        favoriteMedia = null
        refreshFavorite()
        if (uri == null) return
        val intentMedia = IntentCompat.getParcelableExtra(
            intent,
            "MediaKey",
            MediaItemObj::class.java,
        )
        // Prefer the queued item, then the launching intent's item only if its URI matches, so the
        // IO lookup is needed only when neither matches.
        val queueMedia = MusicQueue.items.firstOrNull {
            it.uri == uri
        } ?: intentMedia?.takeIf {
            it.uri == uri
        }
        if (queueMedia != null) {
            favoriteMedia = queueMedia
            refreshFavorite()
            return
        }

        favoriteLookup = lifecycleScope.launch {
            val media = withContext(Dispatchers.IO) {
                resolvedMedia(uri)
            }
            // The track may have changed while the lookup ran, so its result is applied only if it
            // still belongs to the current URI; otherwise it would mark the wrong song.
            if (favoriteUri == uri) {
                favoriteMedia = media
                refreshFavorite()
                refreshSubtitle()
            }
        }
    }

}
