/*
 * Draws one row of the lazy entry list for a given index. Tapping the row hands the entry to
 * RemoteAlbumBrowserClick, and a 56dp StreamThumbnail appears only for non-directory photo or
 * video names when a thumbnail loader exists. The name fills the middle, and
 * remoteAlbumBrowserDownloadAction adds the download control. The MutableState fields are shared
 * with the caller, so the click and download helpers' writes through them are visible outside this
 * row.
 */
package app.iso.gk.sync

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class ItemContentLambda4(
    private val items: List<ViewingEntry>,
    private val location: Location,
    private val stack: MutableState<List<String>>,
    private val file: MutableState<ViewingFile?>,
    private val thumbnail: ((String, ViewingEntry, Int) -> ByteArray?)?,
    private val download: (String, ViewingEntry, Int) -> Uri?,
    private val scope: CoroutineScope,
    private val downloading: MutableState<String?>,
    private val message: MutableState<String?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val entry = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = file.value == null) {
                    RemoteAlbumBrowserClick(location, entry, stack, file)
                }
                .padding(vertical = 8.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            if (!entry.directory && RemoteFolderView.visual(entry.name) && thumbnail != null) {
                StreamThumbnail(
                    location.root,
                    remoteAlbumBrowserPath(location, entry.name),
                    thumbnail,
                    Modifier.size(56.dp),
                )
            }
            // weight(1f) takes all width left after the thumbnail, pushing the download action to
            // the row's end.
            Text(entry.name, Modifier.weight(1f).padding(start = 8.dp))
            remoteAlbumBrowserDownloadAction(
                download,
                scope,
                location,
                downloading,
                message,
                entry,
            )
        }
    }
}
