package app.iso.gk.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The revision marker of one favorite: a fresh random revision on every change, and the recovery
 * operation that wrote it (empty for ordinary changes).
 */
@Entity(tableName = "favorite_mutations")
data class FavoriteMutation(
    @PrimaryKey val id: Long,
    val revision: String,
    val owner: String,
)
