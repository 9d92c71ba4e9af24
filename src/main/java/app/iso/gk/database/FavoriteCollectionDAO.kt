/*
 * Room DAO for favorite collections, whose two read queries return rows in ascending sortOrder
 * while each public write wraps a protected query. Every public write first checks
 * BackupReadOnly.blocked and returns without doing anything when it is true. The methods append
 * and reorder read all() before writing new sortOrder values. The methods move and delete also
 * change favoriteCollectionId in favorites_table, which links favorites to a collection.
 */
package app.iso.gk.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.utils.BackupReadOnly

@Dao
abstract class FavoriteCollectionDAO {
    @Query("SELECT * FROM FavoriteCollection ORDER BY sortOrder ASC")
    abstract fun observe(): LiveData<List<FavoriteCollection>>

    @Query("SELECT * FROM FavoriteCollection ORDER BY sortOrder ASC")
    abstract suspend fun all(): List<FavoriteCollection>

    /**
     * Returns a row count rather than a Boolean; move treats any value of zero or below as a
     * missing collection.
     */
    @Query("SELECT COUNT(*) FROM FavoriteCollection WHERE id = :id")
    protected abstract suspend fun exists(id: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun insertUnchecked(value: FavoriteCollection)

    @Query("UPDATE FavoriteCollection SET name = :name, key = :key WHERE id = :id")
    protected abstract suspend fun renameUnchecked(id: String, name: String, key: String)

    @Query("UPDATE FavoriteCollection SET collapsed = :collapsed WHERE id = :id")
    protected abstract suspend fun collapseUnchecked(id: String, collapsed: Boolean)

    @Query("DELETE FROM FavoriteCollection WHERE id = :id")
    protected abstract suspend fun remove(id: String)

    @Query("UPDATE FavoriteCollection SET collapsed = :collapsed")
    protected abstract suspend fun collapseAllUnchecked(collapsed: Boolean)

    @Query("UPDATE FavoriteCollection SET sortOrder = :position WHERE id = :id")
    protected abstract suspend fun setPosition(id: String, position: Long)

    @Query("UPDATE favorites_table SET favoriteCollectionId = :collection WHERE id IN (:ids)")
    protected abstract suspend fun assign(ids: List<Long>, collection: String?)

    @Query("UPDATE favorites_table SET favoriteCollectionId = NULL WHERE favoriteCollectionId = :id")
    protected abstract suspend fun unassign(id: String)

    suspend fun append(value: FavoriteCollection) {
        if (BackupReadOnly.blocked) return
        // Places the new collection one past the highest sortOrder, so an empty table gives -1 + 1
        // = 0, and orders 0 and 3 give 4.
        val order = (all().maxOfOrNull { it.sortOrder } ?: -1L) + 1L
        // Goes through insert, which checks blocked again; REPLACE overwrites any existing row
        // with the same id.
        insert(value.copy(sortOrder = order))
    }

    suspend fun insert(value: FavoriteCollection) {
        if (BackupReadOnly.blocked) return
        insertUnchecked(value)
    }

    suspend fun rename(id: String, name: String, key: String) {
        if (BackupReadOnly.blocked) return
        renameUnchecked(id, name, key)
    }

    suspend fun collapse(id: String, collapsed: Boolean) {
        if (BackupReadOnly.blocked) return
        collapseUnchecked(id, collapsed)
    }

    suspend fun collapseAll(collapsed: Boolean) {
        if (BackupReadOnly.blocked) return
        collapseAllUnchecked(collapsed)
    }

    suspend fun reorder(ids: List<String>) {
        if (BackupReadOnly.blocked) return
        val known = all().map { it.id }
        // Requested ids that still exist come first, the remaining collections keep their order after them
        val ordered = ids.distinct().filter { it in known } + known.filterNot { it in ids }
        // Rewrites positions densely from 0, so known [a,b,c] with ids [c,x,c] gives c=0, a=1,
        // b=2, dropping the unknown x and the duplicate c.
        ordered.forEachIndexed { index, id -> setPosition(id, index.toLong()) }
    }

    suspend fun move(ids: List<Long>, collection: String?) {
        if (BackupReadOnly.blocked) return
        // A null collection clears the assignment and skips the check, while an unknown non-null
        // id throws before any row changes.
        if (collection != null && exists(collection) <= 0) throw IllegalArgumentException("Collection no longer exists")
        // Duplicates are removed and ids are sent in batches of 500, which keeps each IN list
        // bounded; an empty list issues no update.
        ids.distinct().chunked(500).forEach { assign(it, collection) }
    }

    suspend fun delete(id: String) {
        if (BackupReadOnly.blocked) return
        // Detaches the collection's favorites before removing the collection, so no favorite keeps
        // the deleted id.
        unassign(id)
        remove(id)
    }
}
