/*
 * Runs a suspending block inside toolSyncSession and returns the block's result.
 */
package app.iso.gk.notes

internal suspend fun <T> NotesRepository.toolSync(block: suspend () -> T): T =
    toolSyncSession { block() }
