package app.iso.gk.utils

import android.content.Context

import app.iso.gk.database.FavoriteDAO

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Locks and helpers shared by the favorite pin code.
 */
object FavoritePinPolicy {
    internal val mediaLock = Mutex()
    internal val albumLock = Any()

    /**
     * Looked up through the application context, so any Context may be passed in.
     */
    internal fun dao(context: Context): FavoriteDAO =
        EntryPointAccessors.fromApplication(context.applicationContext, RecycleMediaState.Access::class.java).recycleFavoriteDao()

    /**
     * Under [mediaLock], hands the identities of every favorite in the DAO to
     * [PinStore.purgeMedia], then returns the pinned album keys.
     */
    suspend fun reconcile(context: Context): Set<String> = mediaLock.withLock {
        // The purge and the pinned-key read share one hold of mediaLock, so two reconcile calls
        // never interleave.
        PinStore.purgeMedia(context, dao(context).all().map { MediaArrivals.identity(it) })
        SettingsSharedPrefs.getPinnedAlbumKeys(context)
    }
}
