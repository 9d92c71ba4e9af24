/*
 * Keeps the favorites table in step with user actions through FavoriteDAO, refusing every write
 * when BackupReadOnly.allow says no and reporting changed file paths to SyncInstantUpload. Insert
 * and rename hold FavoritePinPolicy.mediaLock so the PinStore purge and the DAO write run
 * together; delete skips the lock.
 */
package app.iso.gk.repositories

import android.content.Context
import androidx.lifecycle.LiveData
import app.iso.gk.database.FavoriteDAO
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.SyncInstantUpload
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.FavoritePinPolicy
import app.iso.gk.utils.MediaArrivals
import app.iso.gk.utils.PinStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.sync.withLock

class FavoritesRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val favoriteDAO: FavoriteDAO
) {

    suspend fun insert(mediaItemObj: MediaItemObj) {
        FavoritePinPolicy.mediaLock.withLock {
            // The early return leaves through withLock, which still releases the lock.
            if (!BackupReadOnly.allow(context)) return
            PinStore.purgeMedia(
                context,
                listOf(MediaArrivals.identity(mediaItemObj))
            )
            favoriteDAO.insert(mediaItemObj)
            favoriteChanged(mediaItemObj)
        }
    }

    suspend fun delete(mediaItemObj: MediaItemObj) {
        if (!BackupReadOnly.allow(context)) return
        favoriteDAO.delete(mediaItemObj)
        favoriteChanged(mediaItemObj)
    }

    /**
     * Joins folderPath with nameRaw, or name if nameRaw is null; a null folderPath yields an empty
     * list. Example: folder "/a", nameRaw null, name "b.jpg" gives "/a/b.jpg".
     */
    private fun favoriteChanged(item: MediaItemObj) {
        SyncInstantUpload.metadataChanged(
            context,
            listOfNotNull(item.folderPath?.let { File(it, item.nameRaw ?: item.name).path })
        )
    }

    suspend fun isFavorite(mediaItemId: Long): Boolean = favoriteDAO.isFavorite(mediaItemId)

    suspend fun updateRenamedFavorite(oldId: Long, updated: MediaItemObj) {
        FavoritePinPolicy.mediaLock.withLock {
            if (!BackupReadOnly.allow(context)) return
            // Renaming a non-favorite returns before any purge or write.
            if (!favoriteDAO.isFavorite(oldId)) return
            // Conditional: only when already favorited, never to add one.
            PinStore.purgeMedia(
                context,
                listOf(MediaArrivals.identity(updated))
            )
            favoriteDAO.updateRenamedFavorite(oldId, updated)
        }
    }

    /**
     * Hands out the DAO's LiveData directly, so observers see later inserts and deletes.
     */
    fun getFavorites(): LiveData<List<MediaItemObj>> = favoriteDAO.favorites
}
