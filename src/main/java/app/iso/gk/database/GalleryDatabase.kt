/*
 * Room database exposing the favorites, recovery and collection DAOs over the media item, favorite
 * collection and mutation entities. UriConverters maps Uri fields to stored values.
 */
package app.iso.gk.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.iso.gk.model.FavoriteCollection
import app.iso.gk.model.MediaItemObj

@Database(
    entities = [
        MediaItemObj::class,
        FavoriteCollection::class,
        FavoriteMutation::class
    ],
    version = 6,
    exportSchema = false
)
@TypeConverters(value = [UriConverters::class])
abstract class GalleryDatabase : RoomDatabase() {
    abstract val favoriteDAO: FavoriteDAO
    abstract val favoriteRecoveryDAO: FavoriteRecoveryDAO
    abstract val favoriteCollectionDAO: FavoriteCollectionDAO
}
