/*
 * Resolves which local folder receives a given sender's share. current finds the folder already
 * bound to that sender at the given destination, and edit builds on it to check and return the
 * destination the sender now asks for.
 */
package app.iso.gk.sync

object SyncReceivingDestination {
    data class Binding(val localId: String, val sourceId: String, val receiving: Boolean)

    fun <T> current(folders: List<T>, sourceId: String, destinationId: String, binding: (T) -> Binding): T? {
        /**
         * Blank ids never match, so edit then reports the pair as removed.
         */
        if (sourceId.isBlank() || destinationId.isBlank()) return null
        return folders.firstOrNull {
            val state = binding(it)
            state.receiving && state.localId == destinationId && state.sourceId == sourceId
        }
    }

    fun <T> edit(folders: List<T>, sourceId: String, destinationId: String, requestedId: String, binding: (T) -> Binding): T {
        val current = current(folders, sourceId, destinationId, binding)
            ?: throw IllegalStateException("This folder pair was removed. Ask the sender to share it again.")
        // A blank or unchanged request keeps the current destination.
        if (requestedId.isBlank() || requestedId == destinationId) return current
        return folders.firstOrNull {
            val state = binding(it)
            // Since && binds tighter than ||, a candidate must be either unbound (blank source) or
            // already receiving from this same sender, so a folder bound to another sender is
            // refused.
            state.localId == requestedId && (state.sourceId.isBlank() || state.receiving && state.sourceId == sourceId)
        } ?: throw IllegalStateException("The requested destination is no longer available. Ask the sender to edit the pair again.")
    }
}
