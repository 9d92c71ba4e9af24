/*
 * Room data access for favorite media items in favorites_table. It reads favorites as a live list
 * or as one-off lists, looks up single items, checks whether an item exists, inserts with
 * replace-on-conflict and deletes. A transactional rename moves a favorite to a new id.
 */
package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.iso.gk.model.MediaItemObj

@Dao
interface FavoriteDAO {
    @get:Query("SELECT * FROM favorites_table ORDER BY timestampFavorite ASC")
    val favorites: LiveData<List<MediaItemObj>>

    @Query("SELECT * FROM favorites_table")
    suspend fun all(): List<MediaItemObj>

    @Query("SELECT * FROM favorites_table WHERE id = :id")
    suspend fun find(id: Long): MediaItemObj?

    @Query("SELECT EXISTS(SELECT 1 FROM favorites_table WHERE id = :mediaItemId)")
    suspend fun isFavorite(mediaItemId: Long): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(mediaItemObj: MediaItemObj)

    @Delete
    suspend fun delete(mediaItemObj: MediaItemObj)

    /**
     * Returns without writing when oldId has no row. The copy keeps the stored timestampFavorite
     * and favoriteCollectionId, so a rename never changes the item's sort position or its
     * collection.
     */
    @Transaction
    suspend fun updateRenamedFavorite(oldId: Long, updated: MediaItemObj) {
        val current = find(oldId) ?: return
        // The renamed item got a new id; drop the old row before inserting the new one
        if (oldId != updated.id) delete(current)
        insert(
            updated.copy(
                timestampFavorite = current.timestampFavorite,
                favoriteCollectionId = current.favoriteCollectionId)
        )
    }

    @Query("SELECT * FROM favorites_table ORDER BY timestampFavorite DESC")
    suspend fun widgetFavorites(): List<MediaItemObj>
}
