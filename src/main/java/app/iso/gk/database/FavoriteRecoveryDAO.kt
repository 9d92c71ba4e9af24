/*
 * Applies a prepared favorite recovery only if the revision marker still holds the expected value.
 * It then claims the marker for the operation, so a retry does nothing.
 */
package app.iso.gk.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import app.iso.gk.model.MediaItemObj
import java.util.UUID

@Dao
interface FavoriteRecoveryDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(mediaItemObj: MediaItemObj)

    @Query("DELETE FROM favorites_table WHERE id = :id")
    suspend fun removeById(id: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun recordMutation(value: FavoriteMutation)

    @Query("SELECT * FROM favorite_mutations WHERE id = :id")
    suspend fun mutation(id: Long) : FavoriteMutation?

    @Transaction
    suspend fun recoverMutation(
        id: Long, expected: String?, operation: String, desired: MediaItemObj?
    ) {
        val marker = mutation(id)
        // Already applied by this operation
        if (marker?.owner == operation) return
        // A null expected matches only a missing marker. Any other mismatch throws
        // IllegalStateException, which aborts the transaction.
        if (marker?.revision != expected) {
            error("Favorite changed after recycle recovery was prepared; newer selection retained")
        }
        if (desired == null) removeById(id)
        else {
            check(desired.id == id); insert(desired)
        }
        // The favorites_table triggers rewrite the marker with an empty owner on each write.
        // Recording here, after the write, leaves the operation as the owner.
        recordMutation(FavoriteMutation(id, UUID.randomUUID().toString(), operation))
    }
}
