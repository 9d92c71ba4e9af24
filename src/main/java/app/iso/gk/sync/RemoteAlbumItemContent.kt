/*
 * Renders one lazy-grid cell for the entry at index i as a clickable column with an optional
 * square thumbnail, the name and a download control. Clicks go to EntryClickAction, which writes
 * the shared stack and file states. Downloads use the injected download function, coroutine scope,
 * and the downloading and message states.
 */
package app.iso.gk.sync

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

class RemoteAlbumItemContent(
	private val items: List<ViewingEntry>,
	private val stack: MutableState<List<Location>>,
	private val location: Location,
	private val file: MutableState<ViewingEntry?>,
	private val thumbnail: (suspend (String, String) -> ByteArray?)?,
	private val download: suspend (String, String) -> String,
	private val scope: CoroutineScope,
	private val downloading: MutableState<Boolean>,
	private val message: MutableState<String>
) {

	@Composable
	operator fun invoke(scope: LazyGridItemScope, i: Int) {
		val entry = items[i]
		val modifier: Modifier = Modifier
		// Entries can't be opened while a file is shown
		val enabled = file.value == null
		// Keyed on entry, stack and location, so recompositions reuse the same action instance.
		val onClick = remember(entry, stack, location) {
			EntryClickAction(entry, location, stack, file)
		}
		val clickableModifier = modifier.clickable(enabled = enabled, onClick = onClick)
		Column(clickableModifier) {
			// A thumbnail needs a loader, a file rather than a directory, and a name that
			// RemoteFolderView.visual accepts.
			if (thumbnail != null && RemoteFolderView.visual(entry.name) && !entry.directory) {
				StreamThumbnail(location.root, path(location, entry.name), thumbnail, Modifier.fillMaxWidth().aspectRatio(1.0f))
			}
			Text(entry.name, maxLines = 2)
			// The qualified scope is the CoroutineScope property, because the grid scope parameter
			// shadows that name here.
			downloadAction(download, this@RemoteAlbumItemContent.scope, location, downloading, message, entry)
		}
	}

}
