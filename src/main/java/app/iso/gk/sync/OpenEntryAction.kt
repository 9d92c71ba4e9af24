package app.iso.gk.sync

import androidx.compose.runtime.MutableState

internal class OpenEntryAction(
	private val location: Location,
	private val item: ViewingEntry,
	private val stack: MutableState<List<Location>>,
	private val file: MutableState<ViewingEntry?>
) : () -> Unit {

	override fun invoke() {
		// Without a root, each entry is a root of its own and is opened at its top
		if (location.root.isEmpty()) {
			stack.value = stack.value + Location(item.name, item.root)
		} else if (item.directory) {
			// A directory pushes a new level under the current root; a plain file is shown instead
			// of being stacked.
			stack.value = stack.value + Location(item.name, location.root, path(location, item.name))
		} else {
			file.value = item
		}
	}

}
