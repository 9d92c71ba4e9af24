/*
 * Keeps a JSON snapshot of each recycled media item's favorite row, collection, timestamp, pin
 * membership and revision tokens. The snapshot is stored in a private SharedPreferences file under
 * the item's identity. capture builds the snapshot, and recycled stores it before clearing
 * favorite and pin state under FavoritePinPolicy.mediaLock. When the item leaves the bin,
 * captureExit records the current revisions for every id and identity involved, and recoverExit
 * uses them as guards while it restores or drops entries and deletes the stored record.
 * prioritySorted reads the same records so that recycled items keep their favorite and pin
 * priority.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.database.FavoriteCollectionDAO
import app.iso.gk.database.FavoriteDAO
import app.iso.gk.database.FavoriteRecoveryDAO
import app.iso.gk.model.MediaItemObj
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Saves and restores the favorite and pin state of media moved through the recycle bin. */
object RecycleMediaState {
    /**
     * Hilt entry point that lets this plain object reach the singleton-scoped DAOs without
     * constructor injection.
     */
    @EntryPoint @InstallIn(SingletonComponent::class)
    interface Access {
        fun recycleFavoriteDao(): FavoriteDAO
        fun recycleFavoriteRecoveryDao(): FavoriteRecoveryDAO
        fun recycleCollectionDao(): FavoriteCollectionDAO
    }

    /**
     * Resolved again on every call through the application context, so any Context works,
     * including an Activity.
     */
    private fun access(context: Context) = EntryPointAccessors.fromApplication(
        context.applicationContext,
        Access::class.java
    )
    private fun prefs(context: Context) =
        context.getSharedPreferences("recycle_media_state", Context.MODE_PRIVATE)
    /**
     * Secondary record key; a null folder or name becomes an empty path segment.
     */
    private fun path(item: MediaItemObj): String = File(item.folderPath ?: "", item.nameRaw ?: "").absolutePath

    /**
     * Gives recycled items the favorite and pin priority recorded in their snapshots, then places
     * live pins after the recycled pins.
     */
    fun prioritySorted(
        context: Context,
        items: List<MediaItemObj>,
        pinFirst: Boolean,
        favoriteFirst: Boolean
    ): List<MediaItemObj> {
        val all = prefs(context).all
        // Maps each item's current identity to its parsed record, or to null when no record exists
        // or it fails to parse. The identity key is tried before the path key. If two items share
        // an identity, the last one wins.
        val saved = items.associateBy({ MediaArrivals.identity(it) }) { item ->
            (all[MediaArrivals.identity(item)] ?: all[path(item)])?.toString()
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
        }
        val recycledFavorites = saved.filterValues { it?.optBoolean("favorite") == true }.keys
        // Maps the identity stored inside the record to the item's current identity. Records that
        // have no stored identity are dropped.
        val recycledPins = saved.filterValues { it?.optBoolean("pin") == true }
            .mapNotNull { entry -> entry.value!!.optString("identity").takeIf(String::isNotEmpty)?.let { it to entry.key } }.toMap()
        // Translates the stored recycled pin order into current identities and drops any entry
        // with no matching item.
        val recycledOrder = PinStore.recycledOrder(context).mapNotNull(recycledPins::get)
        // distinct keeps the first occurrence, so an identity found in both lists keeps its
        // recycled position.
        return PrioritySorting.sort(
            items, (recycledOrder + PinStore.media(context)).distinct(), recycledFavorites, pinFirst, favoriteFirst,
            MediaArrivals.Companion::identity
        )
    }

    /**
     * Blocks the caller on the IO dispatcher. A missing favorite row is recorded as favorite
     * false, timestamp 0 and collection null. recycleOperation is a fresh id that later prefixes
     * this item's recovery operations.
     */
    fun capture(context: Context, item: MediaItemObj): JSONObject = runBlocking(Dispatchers.IO) {
        val favorite = access(context).recycleFavoriteDao().find(item.id)
        JSONObject()
            .put("id", item.id)
            .put("identity", MediaArrivals.identity(item))
            .put("favorite", favorite != null)
            .put("timestamp", favorite?.timestampFavorite ?: 0L)
            .put("collection", favorite?.favoriteCollectionId ?: JSONObject.NULL)
            .put("pin", PinStore.media(context).contains(MediaArrivals.identity(item)))
            .put(
                "favoriteRevision",
                access(context).recycleFavoriteRecoveryDao().mutation(item.id)?.revision ?: JSONObject.NULL
            )
            .put("pinRevision", PinStore.revision(context, MediaArrivals.identity(item)) ?: JSONObject.NULL)
            .put("recycleOperation", UUID.randomUUID().toString())
    }

    fun recycled(context: Context, item: MediaItemObj, key: String, state: JSONObject): Unit = runBlocking(Dispatchers.IO) {
        // The record is committed first, and check throws if the commit fails, so no favorite or
        // pin state changes unless the snapshot is on disk.
        check(
            RecycleRecordRevision.written(prefs(context).edit().putString(key, state.toString()), key)
                .putString("recovery_generation", UUID.randomUUID().toString())
                .commit()
        )
        FavoritePinPolicy.mediaLock.withLock {
            // A snapshot without an operation id falls back to an id derived from its preference
            // key.
            val operation = state.optString("recycleOperation").ifEmpty { "legacy-recycle:$key" }
            // optString turns a stored JSON null into the text "null", so that text is filtered
            // out as well.
            val expectedFavorite = state.optString("favoriteRevision")
                .takeIf { it.isNotEmpty() && it != "null" }
            val pinGuard = JSONObject().put(MediaArrivals.identity(item), state.opt("pinRevision") ?: JSONObject.NULL)
            // The guard and operation name are checked before the favorite mutation and the pin
            // rewrite, which use the same operation prefix.
            PinStore.requireRecovery(context, listOf(MediaArrivals.identity(item)), pinGuard, "$operation:pins")
            access(context).recycleFavoriteRecoveryDao()
                .recoverMutation(item.id, expectedFavorite, "$operation:favorite", null)
            // Drops this identity from pinned media and passes the remaining media to
            // OrderedPins.add together with the manual order.
            PinStore.recover(context, listOf(MediaArrivals.identity(item)), pinGuard, "$operation:pins") { media, manual ->
                OrderedPins.remove(media, listOf(MediaArrivals.identity(item))) to OrderedPins.add(manual, media)
            }
        }
    }

    /**
     * Prefers the identity key over the path key. It returns null when neither key exists, and the
     * JSONObject constructor throws on a malformed record.
     */
    internal fun saved(context: Context, item: MediaItemObj): JSONObject? {
        val key = listOf(MediaArrivals.identity(item), path(item)).firstOrNull(prefs(context)::contains) ?: return null
        return JSONObject(prefs(context).getString(key, null)!!)
    }

    internal fun captureExit(
        context: Context,
        item: MediaItemObj,
        state: JSONObject?,
        destination: File?
    ): JSONObject = runBlocking(Dispatchers.IO) {
        // optLong returns 0 when the record has no id. Example: item.id 5 with a stored id of 5
        // leaves a single entry.
        val favoriteIds = listOfNotNull(item.id, state?.optLong("id")).distinct()
        // The destination file URI is included so that pin revisions at the new location are
        // guarded as well.
        val identities = listOfNotNull(MediaArrivals.identity(item), state?.optString("identity"), destination?.let(Uri::fromFile)?.toString())
            .filter(String::isNotEmpty).distinct()
        JSONObject().put(
            "favorites",
            JSONObject().apply {
                favoriteIds.forEach { id ->
                    put(
                        id.toString(),
                        access(context).recycleFavoriteRecoveryDao().mutation(id)?.revision ?: JSONObject.NULL
                    )
                }
            }
        ).put(
            "pins",
            JSONObject().apply {
                identities.forEach { identity -> put(identity, PinStore.revision(context, identity) ?: JSONObject.NULL) }
            }
        )
    }

    /**
     * A null result means the item leaves the bin with no surviving copy. Otherwise the snapshot's
     * favorite and pin state is carried over to result.
     */
    internal fun recoverExit(
        context: Context,
        item: MediaItemObj,
        result: MediaItemObj?,
        state: JSONObject?,
        guard: JSONObject?,
        operation: String
    ): Unit = runBlocking(Dispatchers.IO) {
        FavoritePinPolicy.mediaLock.withLock {
            val access = access(context)
            val oldIdentity = state?.optString("identity")?.takeIf(String::isNotEmpty)
            val identities = listOfNotNull(
                MediaArrivals.identity(item), oldIdentity, result?.let { MediaArrivals.identity(it) }
            ).distinct()
            val pinGuard = guard?.optJSONObject("pins") ?: JSONObject()
            PinStore.requireRecovery(context, identities, pinGuard, "$operation:pins")

            // Passes the current favorite row as a replacement only when its uri or path differs
            // from the item's.
            if (result == null) {
                access.recycleFavoriteRecoveryDao().recoverMutation(
                    item.id,
                    guard?.optJSONObject("favorites")?.optString(item.id.toString())?.takeIf { it.isNotEmpty() && it != "null" },
                    "$operation:favorite",
                    access.recycleFavoriteDao().find(item.id)?.takeIf { it.uri != item.uri || path(it) != path(item) }
                )
            } else if (state != null) {
                // An existing favorite row on result is kept. Otherwise one is rebuilt only if the
                // snapshot was a favorite and the new identity is not pinned. The collection is
                // restored only if it still exists.
                val current = access.recycleFavoriteDao().find(result.id)
                val replacement = current ?: result.takeIf {
                    state.optBoolean("favorite") && MediaArrivals.identity(it) !in PinStore.media(context)
                }?.copy(
                    timestampFavorite = state.optLong("timestamp"),
                    favoriteCollectionId = state.optString("collection").takeIf { id ->
                        id.isNotEmpty() && id != "null" &&
                            access.recycleCollectionDao().all().any { it.id == id }
                    }
                )
                access.recycleFavoriteRecoveryDao().recoverMutation(
                    result.id,
                    guard?.optJSONObject("favorites")?.optString(result.id.toString())?.takeIf { it.isNotEmpty() && it != "null" },
                    "$operation:favorite",
                    replacement
                )
            }
            // Read after the favorite mutation, so it reflects the restored state.
            val favorite = result != null && access.recycleFavoriteDao().find(result.id) != null
            // With no result, manual entries for these identities are dropped unless they are
            // still pinned. Example with a result: manual [a, old], media [a, b] and destination
            // d. mapped becomes [a, d]; if d is re-pinned, the output is [a, d] followed by [b],
            // otherwise [a, b].
            PinStore.recover(context, identities, pinGuard, "$operation:pins") { media, manual ->
                if (result == null) media to manual.filterNot { it in identities && it !in media }
                else {
                    val destination = MediaArrivals.identity(result)
                    val mapped = manual.map { if (it == oldIdentity) destination else it }.distinct()
                    val restoredMedia = if (
                        destination !in media && !favorite && state?.optBoolean("pin") == true
                    ) OrderedPins.add(media, listOf(destination)) else media
                    val allowed = restoredMedia.toSet()
                    (mapped.filter(allowed::contains) + restoredMedia.filterNot(mapped::contains)) to mapped
                }
            }
            // Removes both possible keys and their revision entries and writes a new generation in
            // one commit. If the commit fails, check throws and the cleanup needs recovery.
            check(
                prefs(context).edit()
                    .remove(MediaArrivals.identity(item))
                    .remove(path(item))
                    .also {
                        RecycleRecordRevision.removed(it, MediaArrivals.identity(item))
                        RecycleRecordRevision.removed(it, path(item))
                    }
                    .putString("recovery_generation", UUID.randomUUID().toString())
                    .commit()
            ) { "Recycle media cleanup needs recovery" }
        }
    }

    /**
     * Captures the guards and recovers with no destination and no result under a fresh operation
     * id. By default the snapshot is the stored record.
     */
    internal fun purged(context: Context, item: MediaItemObj, snapshot: JSONObject? = saved(context, item)) {
        val guard = captureExit(context, item, snapshot, null)
        recoverExit(context, item, null, snapshot, guard, UUID.randomUUID().toString())
    }
}
