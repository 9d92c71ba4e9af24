/*
 * Chooses which copy to keep in each group of duplicate media and attaches the same choice and
 * reason to every member of the group. rank runs on the IO dispatcher. It first collects favorite
 * and pinned identities and the stored preferred folder. For each group it decides whether the
 * contents are identical, then builds Facts and sorts them with order. Cancellation is checked
 * between groups and during hashing and dimension reads, and a CancellationException is always
 * rethrown, never swallowed.
 */
package app.iso.gk.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import app.iso.gk.model.isImage
import app.iso.gk.model.isVideo
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object DuplicateKeeper {
    /**
     * pixels is 0 when the dimensions are unknown, and also when the group is identical, because
     * order ignores pixels in that case.
     */
    data class Facts(
        val key: String, val pixels: Long, val bytes: Long,
        val protected: Boolean = false, val preferred: Boolean = false,
    )

    data class Recommendation(val key: String, val reason: String)

    data class Ranked(
        val groups: List<List<DuplicateFinderViewModel.Entry>>,
        val recommendations: Map<String, Recommendation>,
    )

    /**
     * The first key returned is the copy to keep, and the trailing key comparison makes ties
     * deterministic. Example for a non-identical group: a and b both have 2,073,600 pixels, a has
     * 3,000,000 bytes and b has 5,000,000, so b sorts first.
     */
    fun order(facts: List<Facts>, identical: Boolean): List<String> {
        val comparator = if (identical) {
            compareByDescending<Facts> { it.protected }
                .thenByDescending { it.preferred }
                .thenBy { it.key }
        } else {
            compareByDescending<Facts> { it.pixels }
                .thenByDescending { it.bytes }
                .thenBy { it.key }
        }
        return facts.sortedWith(comparator).map { it.key }
    }

    /**
     * Returns null until prefer has stored a folder.
     */
    fun preferred(context: Context): String? =
        context.getSharedPreferences("duplicate_keeper", Context.MODE_PRIVATE).getString("folder", null)

    fun prefer(context: Context, path: String?) {
        // Per the SharedPreferences contract, putting null removes the key. apply persists
        // asynchronously.
        context.getSharedPreferences("duplicate_keeper", Context.MODE_PRIVATE).edit().putString("folder", path).apply()
    }

    suspend fun rank(
        context: Context, groups: List<List<DuplicateFinderViewModel.Entry>>,
        verifyIdentical: Boolean = false,
    ): Ranked = withContext(Dispatchers.IO) {
        // Any entry whose identity is in this set counts as protected.
        val protectedIds = FavoritePinPolicy.dao(context).all().map { MediaArrivals.identity(it) }.toHashSet() + PinStore.media(context)
        val preferred = preferred(context)?.trimEnd(*charArrayOf())
        val recommendations = mutableMapOf<String, Recommendation>()
        val ranked = groups.map { group ->
            coroutineContext.ensureActive()
            // A single-entry group also counts as equal-size.
            val equalSize = group.map { it.fingerprint.size }.distinct().size == 1
            val filesystemOnly = group.all { it.fingerprint.digest.startsWith("file:") }
            // Bytes are compared only for equal sizes, and only when asked for or when a protected or preferred copy is involved
            val verify = equalSize && (verifyIdentical || group.any { MediaArrivals.identity(it.media) in protectedIds || isPreferred(preferred, it) })
            // Filesystem digests that already agree skip hashing entirely, because the ||
            // short-circuits.
            val identical = (filesystemOnly && group.map { it.fingerprint.digest }.distinct().size == 1) ||
                (verify && sameBytes(context, group) { coroutineContext.ensureActive() })
            val facts = group.map { entry ->
                val pixels = if (identical) 0L else if (entry.fingerprint.width > 0 && entry.fingerprint.height > 0) entry.fingerprint.width.toLong() * entry.fingerprint.height
                else dimensions(context, entry) { coroutineContext.ensureActive() }
                Facts(
                    entry.fingerprint.key, pixels, entry.fingerprint.size,
                    MediaArrivals.identity(entry.media) in protectedIds,
                    isPreferred(preferred, entry),
                )
            }
            // associateBy keeps the last entry per key, so keys are expected to be unique within a
            // group.
            val byKey = group.associateBy { it.fingerprint.key }
            val ordered = order(facts, identical).map { byKey.getValue(it) }
            val best = facts.first { it.key == ordered.first().fingerprint.key }
            // For a non-identical group, best.pixels being 0 means no member had known dimensions,
            // since pixels sort descending.
            val reason = when {
                identical && best.protected -> "Identical contents · favorited or pinned copy"
                identical && best.preferred -> "Identical contents · preferred folder"
                identical -> "Identical contents · equal quality"
                best.pixels > 0 -> "Highest available resolution · size breaks ties; quality is estimated"
                else -> "Largest file · quality unknown; review before deleting"
            }
            // Every member, including the keeper itself, maps to the keeper's key.
            group.forEach { recommendations[it.fingerprint.key] = Recommendation(best.key, reason) }
            ordered
        }
        Ranked(ranked, recommendations)
    }

    private fun isPreferred(folder: String?, entry: DuplicateFinderViewModel.Entry): Boolean =
        folder != null && entry.media.folderPath?.trimEnd(*charArrayOf()) == folder

    /**
     * Streams each entry through SHA-256 in 64 KiB chunks and compares its hex digest with the
     * first entry's. A missing URI, a null stream or any read error makes the result false. An
     * empty group returns true.
     */
    internal fun sameBytes(context: Context, group: List<DuplicateFinderViewModel.Entry>, check: () -> Unit): Boolean {
        var first: String? = null
        group.forEach { entry ->
            check()
            val digest = try {
                val messageDigest = MessageDigest.getInstance("SHA-256")
                (context.contentResolver.openInputStream(entry.media.uri ?: return false) ?: return false).use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        check(); val read = input.read(buffer); if (read < 0) break
                        messageDigest.update(buffer, 0, read)
                    }
                }
                // Each byte is written as two lowercase hex digits, so a SHA-256 digest becomes a
                // 64-character string.
                messageDigest.digest().joinToString("") { "%02x".format(it) }
            } catch (error: CancellationException) { throw error } catch (error: Exception) { return false }
            if (first == null) first = digest else if (first != digest) return false
        }
        return true
    }


    /**
     * Any non-cancellation failure while reading dimensions yields 0, which order then treats as
     * the lowest quality.
     */
    internal fun dimensions(
        context: Context,
        entry: DuplicateFinderViewModel.Entry,
        check: () -> Unit,
    ): Long = try {
        check()
        DecoderResources.decode(checkCancelled = check) { dimensionsOf(entry, context) }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        0L
    }

    private fun dimensionsOf(
        entry: DuplicateFinderViewModel.Entry,
        context: Context,
    ): Long {
        val uri = entry.media.uri ?: return 0L
        return when {
            // inJustDecodeBounds reads only the header. If decoding fails, outWidth stays
            // non-positive and the result is 0.
            entry.media.isImage() -> BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, this) }
            }.let { if (it.outWidth > 0 && it.outHeight > 0) it.outWidth.toLong() * it.outHeight else 0L }
            // If either the width or the height metadata is missing, the product is 0. release
            // runs in finally even when setDataSource throws.
            entry.media.isVideo() -> MediaMetadataRetriever().run {
                try { setDataSource(context, uri)
                    (extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toLongOrNull() ?: 0L) * (extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toLongOrNull() ?: 0L)
                } finally { release() }
            }
            else -> 0L
        }
    }
}
