/*
 * Wraps a FilesAdapter as a no-argument function that calls its detachCollection when invoked.
 */
package app.iso.gk.ui.mainnavigation

import app.iso.gk.adapter.FilesAdapter

// Matches the onCreateView adapter wiring.
internal class FilesAdapterDetachReference(private val receiver: FilesAdapter) : () -> Unit {
    override fun invoke() {
        receiver.detachCollection()
    }
}
