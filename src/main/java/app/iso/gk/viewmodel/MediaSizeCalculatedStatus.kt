/*
 * Sets the status message to the media-size notice, keeping other state.
 */
package app.iso.gk.viewmodel

 internal fun showMediaSizeCalculated(model: DuplicateFinderViewModel) {
    model.state.value = model.state.value!!.copy(message = "Media size calculated; preparing batches…")
}
