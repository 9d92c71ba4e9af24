package app.iso.gk.utils

import android.content.Context
import android.provider.MediaStore
import app.iso.gk.model.MediaItemObj
import java.io.File
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SettingsBackup(private val app: Context) {

    enum class Category(val title: String) {
        SETTINGS("Settings and layouts"),
        FAVORITES("Favorites and collections"),
        PINS("Media and album pins"),
        STARS("Starred split views"),
        AUTOMATION("Auto-organize rules"),
        DUPLICATES("Saved duplicate scans and history"),
        FINGERPRINTS("Fingerprint cache (can be large)"),
        NOTES("Notes and attachments"),
        TODOS("To-do lists, attachments and reminders"),
        VOICE("Voice recordings")
    }

    /**
     * Read-only audit of the Favorites and Starred references in a staged backup; the other
     * categories are ignored here. The result is a text summary with one count per outcome label.
     */
    suspend fun auditReferences(staged: Staged, categories: Set<Category>): String = withContext(Dispatchers.IO) {
        Resolver(staged).use { resolver ->
            val counts = LinkedHashMap<String, Int>()

            fun count(label: String) {
                counts[label] = (counts[label] ?: 0) + 1
            }

            // Checks run in a fixed order and each item records exactly one label: resolver match,
            // saved link, saved path, then a media index search.
            fun inspect(item: MediaItemObj) {
                if (resolver.resolve(item) != null) {
                    count("Matched saved location")
                    return
                }
                val savedFile = item.folderPath?.let { File(it, item.nameRaw ?: item.name) }
                val linked = item.uri?.let { fromUri(it) }
                val linkedFile = linked?.folderPath?.let { File(it, linked.nameRaw ?: linked.name) }
                // A link counts only if its file exists and its on-disk length equals the linked
                // item's size.
                if (linked != null && linkedFile != null && linkedFile.isFile && linkedFile.length() == linked.size) {
                    count(
                        if (linked.nameRaw == item.nameRaw && linked.size == item.size &&
                            linked.mediaType == item.mediaType
                        ) "Saved link works; location lookup did not match"
                        else "Saved link has a different name, size or media type"
                    )
                    return
                }
                if (savedFile != null && savedFile.isFile) {
                    count(
                        if (savedFile.length() == item.size) "Saved path exists with the same size, but was not matched"
                        else "File at saved path has a different size"
                    )
                    return
                }
                try {
                    var matches = 0
                    // Look for other indexed files with the same display name and size; two are enough to report.
                    if (!item.nameRaw.isNullOrBlank()) {
                        app.contentResolver.query(
                            MediaStore.Files.getContentUri("external"),
                            arrayOf("_data", "_size"),
                            "_display_name=? AND _size=?",
                            arrayOf(item.nameRaw, item.size.toString()),
                            null
                        )?.use { cursor ->
                            while (cursor.moveToNext() && matches < 2) {
                                val path = cursor.getString(0)
                                // The file on disk is checked for existence and length rather than
                                // relying on the indexed _size alone.
                                if (path != null && File(path).isFile && File(path).length() == item.size) {
                                    matches++
                                }
                            }
                        }
                    }
                    count(
                        when (matches) {
                            0 -> "Saved path and link not found or inaccessible"
                            1 -> "One file with the same name and size exists elsewhere (identity unverified)"
                            else -> "Multiple files have the same name and size (identity unverified)"
                        }
                    )
                } catch (e: SecurityException) {
                    count("Permission denied while checking possible locations")
                } catch (e: Exception) {
                    count("Media index lookup failed")
                }
            }

            if (Category.FAVORITES in categories) {
                for (record in trackedRecords(File(staged.directory, "favorites.jsonl"), "Checking unavailable favorites")) {
                    inspect(decode(record))
                }
            }
            if (Category.STARS in categories) {
                // preferences.json must exist, but missing keys fall back to an empty array.
                val splits = JSONArray(
                    JSONObject(File(staged.directory, "preferences.json").readText())
                        .optJSONObject("viewer_saved_splits")
                        ?.optJSONObject("entries")
                        ?.optString("value", "[]") ?: "[]"
                )
                // There are two steps per split (left and right), so 3 splits give a total of 6.
                report("Checking Starred media", 0L, splits.length().toLong() * 2)
                for (i in 0 until splits.length()) {
                    listOf("left", "right").forEachIndexed { sideIndex, side ->
                        inspect(decode(splits.getJSONObject(i).getJSONObject(side)))
                        // For example, split i=1, right side (sideIndex 1): 1*2 + 1 + 1 = step 4
                        // of 6.
                        report("Checking Starred media", i * 2L + sideIndex + 1L, splits.length() * 2L)
                    }
                }
            }
            // counts is empty whenever no item was inspected.
            val summary = if (counts.isEmpty()) {
                "No favorites or Starred selected."
            } else {
                // LinkedHashMap keeps the labels in first-seen order.
                counts.entries.joinToString("\n\n") { (key, value) -> "$key: $value" }
            }
            "Favorites and Starred media references checked on this device. No data was changed.\n\n" +
                summary +
                "\n\nA same-name/size candidate is not proof of identity and is not imported automatically."
        }
    }

    suspend fun restore(staged: Staged, categories: Set<Category>, replace: Boolean): String =
        withAdmission { restoreAdmitted(staged, categories, replace) }
}
