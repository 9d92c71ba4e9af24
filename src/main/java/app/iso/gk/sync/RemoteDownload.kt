/*
 * Runs one download and puts its returned text or error message in message, then clears
 * downloading whatever the outcome.
 */
package app.iso.gk.sync

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runDownload(
	download: suspend (String, String) -> String,
	location: Location,
	entry: ViewingEntry,
	message: MutableState<String>,
	downloading: MutableState<Boolean>
) {
	try {
		message.value = download(location.root, path(location, entry.name))
	} catch (error: CancellationException) {
		throw error
	} catch (error: Exception) {
		message.value = error.message ?: "Download failed"
	} finally {
		downloading.value = false
	}
}
