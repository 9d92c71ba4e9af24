/*
 * Handles a tap on a listed entry: a directory pushes a new Location onto the navigation stack,
 * and a file becomes the shown file.
 */
package app.iso.gk.sync

import androidx.compose.runtime.MutableState

internal class EntryClickAction(
	private val entry: ViewingEntry,
	private val location: Location,
	private val stack: MutableState<List<Location>>,
	private val file: MutableState<ViewingEntry?>
) : () -> Unit {

	override fun invoke() {
		if (entry.directory) {
			stack.value = stack.value + Location(entry.name, location.root, path(location, entry.name))
		} else {
			file.value = entry
		}
	}

}
