/*
 * Saves a list of duplicate groups, with a keep flag per copy and an optional media inventory, to
 * a temporary JSON-lines file in app-private storage, and parses it back into Contents. Inventory
 * lines are JSON objects and group lines are JSON arrays, so read tells them apart by the first
 * character. The first folder lookup in each process deletes leftover plan files. Reading fails
 * unless every group has at least one kept copy.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.io.BufferedWriter
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** On-device duplicate-deletion plan, stored as JSON lines. */
object DuplicateDeletePlan {
    data class Contents(
        val groups: List<List<DuplicateFinderViewModel.Entry>>,
        val keeps: Set<String>,
        val inventory: List<MediaItemObj>
    )

    /**
     * Set once per process, so stale plans are cleared only on the first folder lookup; reads and
     * writes go through the synchronized folder method.
     */
    private var prepared = false

    @Synchronized private fun folder(context: Context): File {
        val folder = File(context.filesDir, "duplicate-delete-plans")
        // mkdirs returns false when the folder already exists, so an existing directory is also
        // accepted.
        check(folder.mkdirs() || folder.isDirectory)
        // Plans written earlier in this process are kept; only files from earlier processes are
        // removed.
        if (!prepared) {
            folder.listFiles().orEmpty()
                .filter { it.name.startsWith("delete-") && it.extension == "jsonl" }
                .forEach { it.delete() }
            prepared = true
        }
        return folder
    }

    fun write(
        context: Context,
        groups: List<List<DuplicateFinderViewModel.Entry>>,
        keeps: Set<String>,
        inventory: List<MediaItemObj> = emptyList()
    ): File {
        // createTempFile adds a random middle part to the name, so each plan has a distinct file
        // that still matches the cleanup filter.
        val file = File.createTempFile("delete-", ".jsonl", folder(context))
        try {
            BufferedWriter(file.writer(Charsets.UTF_8), 8 * 1024).use { writer ->
                inventory.forEach {
                    // Inventory rows are written before all group rows, one object per line under
                    // the key "inventory".
                    writer.append(JSONObject().put("inventory", DuplicateScanCheckpoint.media(it)).toString())
                    writer.append('\n')
                }
                groups.forEach { group ->
                    writer.append(JSONArray().apply {
                        group.forEach { entry ->
                            put(JSONObject()
                                .put("media", DuplicateScanCheckpoint.media(entry.media))
                                .put("print", DuplicateFingerprintCache.encode(entry.fingerprint))
                                .put("keep", entry.fingerprint.key in keeps))
                        }
                    }.toString())
                    writer.append('\n')
                }
            }
        } catch (error: Throwable) {
            // On any failure the partly written file is removed before the error is rethrown.
            file.delete()
            throw error
        }
        return file
    }

    fun read(file: File): Contents {
        val groups = mutableListOf<List<DuplicateFinderViewModel.Entry>>()
        val keeps = linkedSetOf<String>()
        val inventory = mutableListOf<MediaItemObj>()
        file.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.startsWith("{")) {
                    inventory += DuplicateScanCheckpoint.media(JSONObject(line).getJSONObject("inventory"))
                    return@forEach
                }
                val array = JSONArray(line)
                val group = List(array.length()) { index ->
                    val item = array.getJSONObject(index)
                    val entry = DuplicateFinderViewModel.Entry(
                        DuplicateScanCheckpoint.media(item.getJSONObject("media")),
                        DuplicateFingerprintCache.decode(item.getJSONObject("print"))
                    )
                    // Keeps collects keys across all groups, so a key marked kept in an earlier
                    // group also counts for later groups.
                    if (item.getBoolean("keep")) keeps += entry.fingerprint.key
                    entry
                }
                // Throws IllegalStateException for an empty group or one without a kept copy.
                check(group.isNotEmpty() && group.any { it.fingerprint.key in keeps }) {
                    "Delete plan has no kept copy"
                }
                groups += group
            }
        }
        return Contents(groups, keeps, inventory)
    }
}
