/*
 * Builds a ToolSyncReconcile for the owner and invokes it from within the repository's
 * toolSyncSession block, passing every argument through.
 */
package app.iso.gk.notes

import android.content.Context

import app.iso.gk.database.GalleryDatabase

import kotlinx.coroutines.CoroutineScope

suspend fun reconcileSession(repository: NotesRepository, owner: Pair<String, String>, c: Context, favoritesDatabase: GalleryDatabase, scope: CoroutineScope) {
    repository.toolSyncSession { ToolSyncReconcile(owner, c, repository, favoritesDatabase, scope)() }
}
