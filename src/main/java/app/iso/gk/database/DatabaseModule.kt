/*
 * Hilt module in the singleton component. galleryDatabase builds the Room database file
 * gallery_database once, and each DAO provider returns a property of that one instance.
 */
package app.iso.gk.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * The one GalleryDatabase of the app and its DAOs. Every open installs the favorite revision
 * triggers of FavoriteMutationSchema.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    @Provides
    @Singleton
    fun galleryDatabase(@ApplicationContext context: Context): GalleryDatabase =
        Room.databaseBuilder(context, GalleryDatabase::class.java, "gallery_database")
            .addCallback(object : RoomDatabase.Callback() {
                // Room calls onOpen each time the database is opened, so the install runs on every
                // launch, not only when the file is first created.
                override fun onOpen(db: SupportSQLiteDatabase) {
                    FavoriteMutationSchema.install(db)
                }
            })
            .build()

    /**
     * Unscoped; it only reads the DAO from the one database.
     */
    @Provides
    fun favoriteDAO(database: GalleryDatabase): FavoriteDAO = database.favoriteDAO

    @Provides
    fun favoriteRecoveryDAO(database: GalleryDatabase): FavoriteRecoveryDAO = database.favoriteRecoveryDAO

    @Provides
    fun favoriteCollectionDAO(database: GalleryDatabase): FavoriteCollectionDAO = database.favoriteCollectionDAO
}
