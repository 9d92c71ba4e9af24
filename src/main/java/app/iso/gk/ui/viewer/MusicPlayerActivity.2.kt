package app.iso.gk.ui.viewer

import android.net.Uri
import android.util.LruCache
import android.view.KeyEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.MusicPlayerActionsSheet
import app.obvoto.shared.controls.MusicPlaybackButton
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MusicPlayerActivity : Hilt_MusicPlayerActivity(), MusicPlayerActionsSheet.Host {
    private var externalFilename: String? = null

    private var controller: MediaController? = null

    private var titleLookup: Job? = null
    private var titleLookupIds: Set<String> = emptySet()

    private lateinit var upcoming: MutableList<Int>

    private lateinit var knownTitles: LruCache<String, String>

    /**
     * Sources are tried in this order, and blank or whitespace-only values are skipped. The
     * external filename only applies to the item whose id matches the launching intent's data.
     * "Audio file" is used when nothing is left.
     */
    private fun trackTitle(item: MediaItem, live: MediaMetadata?): String =
        sequenceOf<CharSequence?>(
            live?.title,
            item.mediaMetadata.title,
            knownTitles[item.mediaId],
            externalFilename.takeIf { item.mediaId == intent.data?.toString() },
            item.mediaMetadata.displayTitle,
            live?.displayTitle,
        ).mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotEmpty) }
            .firstOrNull() ?: "Audio file"

    /**
     * Only the current item and the indexes in upcoming are checked. Items that already have a
     * title or a cached one are skipped, and duplicate ids are fetched once.
     */
    private fun loadQueueTitles(player: Player) {
        val items = listOfNotNull(player.currentMediaItem) + upcoming.map(player::getMediaItemAt)
        val unknown = items.filter {
            it.mediaMetadata.title.isNullOrBlank() && knownTitles[it.mediaId] == null
        }.distinctBy(MediaItem::mediaId)
        val ids = unknown.map(MediaItem::mediaId)

        // A running lookup already covers every id still missing a title.
        if (titleLookup?.isActive == true && ids.all(titleLookupIds::contains)) return

        // The old lookup is cancelled even when nothing is missing now, so finished queues stop
        // fetching.
        titleLookup?.cancel()
        // This is recorded before the empty check, so an empty set is what later calls compare
        // against.
        titleLookupIds = ids.toSet()
        if (unknown.isEmpty()) return

        val queue = MusicQueue.items

        titleLookup = lifecycleScope.launch {
            MusicTitleLookup.fetchQueueTitles(unknown, this@MusicPlayerActivity, queue)
        }
    }

    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()
    /**
     * Negative positions show as 0:00. Minutes don't wrap at an hour: 3_725_000 ms gives "62:05".
     */
    private fun Long.label(): String = "%d:%02d".format(coerceAtLeast(0) / 60_000, coerceAtLeast(0) / 1_000 % 60)
    /**
     * Returns -1 when the attribute can't be resolved from the theme.
     */
    private fun color(attr: Int) = MaterialColors.getColor(this, attr, -1)

    private fun togglePlayback() {
        controller?.let {
            if (it.isPlaying) it.pause() else it.play()
        }
    }

    @Composable
    private fun playbackButton(
        drawable: Int,
        description: String,
        active: Boolean = true,
        state: String? = null,
        tooltip: String? = null,
        onClick: () -> Unit,
    ) {
        MusicPlaybackButton(
            description = description,
            onClick = onClick,
            active = active,
            status = state,
            tip = tooltip,
            selectedContainer = Color(ContextCompat.getColor(this, R.color.media_hover)),
            icon = {
                Icon(
                    painter = painterResource(drawable),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                )
            },
        )
    }

    /**
     * Returns true only for the three handled keys, so other keys go on to normal handling.
     */
    override fun keyboardMedia(key: Int) = when (key) {
        KeyEvent.KEYCODE_SPACE -> togglePlayback().let { true }
        KeyEvent.KEYCODE_DPAD_LEFT -> navigateMedia(-1).let { true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> navigateMedia(1).let { true }
        else -> false
    }

    /**
     * Prefers the playback URI and falls back to parsing the media id.
     */
    override fun quickTapSource(): Uri? =
        controller?.currentMediaItem?.localConfiguration?.uri
            ?: controller?.currentMediaItem?.mediaId?.let(Uri::parse)
}
