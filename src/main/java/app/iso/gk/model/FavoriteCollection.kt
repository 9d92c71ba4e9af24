package app.iso.gk.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A named group of favorites. normalizedName is unique; sortOrder places it among the others.
 */
@Entity(
    tableName = "favorite_collections",
    indices = [Index(value = ["normalizedName"], unique = true)]
)
data class FavoriteCollection(
    @PrimaryKey val id: String,
    val name: String,
    val normalizedName: String,
    val createdAt: Long,
    val collapsed: Boolean = false,
    val sortOrder: Long = 0L,
)
