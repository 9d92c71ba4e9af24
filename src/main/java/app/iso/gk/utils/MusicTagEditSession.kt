package app.iso.gk.utils

import app.iso.gk.model.MediaItemObj
import java.util.UUID
import kotlinx.coroutines.sync.Mutex

/**
 * Holds one pending set of items to edit, handed out once by the id it was stored under.
 */
object MusicTagEditSession {
    private var pending: Pair<String, List<MediaItemObj>>? = null

    val saveLock = Mutex()

    @Synchronized
    fun put(items: List<MediaItemObj>): String {
        val id = UUID.randomUUID().toString()
        // Only one set is pending. A new put replaces it, so an earlier id no longer matches.
        // Items repeating a uri keep their first occurrence.
        pending = id to items.distinctBy { it.uri }.toList()
        return id
    }

    /**
     * @return the pending items this id was issued for, or null if the id does not match the
     * pending set or nothing is pending.
     */
    @Synchronized
    fun take(id: String): List<MediaItemObj>? =
        pending?.takeIf { it.first == id }?.also { pending = null }?.second
}
