/*
 * Keeps tool data for each profile and tool kind under the app's files directory, as
 * content-addressed record versions and attachment assets. `publish` turns a JSON payload into a
 * versioned envelope and updates an in-memory state object keyed by record id. `portable` copies a
 * payload's attachments and recordings into the sync root's assets and leaves only blob
 * references. `local` turns those references back into device files. `conflict` clones a payload
 * under a new id, and `editors` counts open editors per profile and id.
 */
package app.iso.gk.notes

import android.content.Context
import android.net.Uri
import app.iso.gk.sync.SyncPlan
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ToolSyncData {
    /**
     * The only tool kinds accepted by root and identify; label throws for any other kind.
     */
    val kinds = setOf("note", "todo", "voice", "favorites", "pinned")
    internal val lock = Any()
    /**
     * Keys are "profile/id" and values are open-editor counts; editing never stores a count of
     * zero or below.
     */
    internal val editors = ConcurrentHashMap<String, Int>()

    // Counts open editors per profile/id; the entry is dropped once the count reaches zero.
    fun editing(profile: String, id: String, open: Boolean) {
        // Returning null from compute removes the key, so two opens and one close leave 1. A close
        // with no entry computes -1, and nothing is stored.
        editors.compute("$profile/$id") { _, count ->
            ((count ?: 0) + if (open) 1 else -1).takeIf { it > 0 }
        }
    }

    val hasOpenEditors: Boolean
        get() = editors.isNotEmpty()

    /**
     * An unknown kind throws IllegalStateException instead of returning a fallback label.
     */
    fun label(kind: String) = when (kind) {
        "note" -> "Notes"
        "todo" -> "To-do lists"
        "voice" -> "Voice recorder"
        "favorites" -> "Favorites"
        "pinned" -> "Pinned"
        else -> error("Unknown tool")
    }

    fun root(c: Context, profile: String, kind: String): File {
        // The profile may have only 1–100 letters, digits, underscores or hyphens, so it cannot
        // contain a slash or a dot segment that leaves tool-sync.
        require(kind in kinds && profile.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        // The files directory is canonicalised so identify can compare the result with another
        // canonical path.
        return File(c.filesDir.canonicalFile, "tool-sync/$profile/$kind")
    }

    /**
     * Returns null for paths outside tool-sync, but throws for paths inside it that are not
     * exactly a profile/kind folder.
     */
    fun identify(c: Context, path: String): Pair<String, String>? {
        val base = File(c.filesDir, "tool-sync").canonicalFile
        val target = File(path).canonicalFile
        // The trailing slash rejects the base itself and sibling folders such as tool-sync-state.
        if (!target.path.startsWith("${base.path}/")) return null
        val parts = target.relativeTo(base).path.split('/')
        // For example, "main/note" gives ["main", "note"], but "main/note/records" has three parts
        // and fails.
        require(parts.size == 2 && parts[1] in kinds) { "Invalid tool sync mapping" }
        // Going through root checks the profile name against the same pattern.
        require(root(c, parts[0], parts[1]).canonicalFile == target)
        return parts[0] to parts[1]
    }


    /**
     * Gives 64 lowercase hex characters, the same form that asset accepts.
     */
    internal fun hash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Object keys are sorted, so key order does not change a hash; array order is kept. Numbers,
     * booleans and JSONObject.NULL use toString.
     */
    internal fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.get(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    /**
     * Writes the text to a hidden sibling first and then renames it, so the target is replaced in
     * one step. A failed rename throws.
     */
    internal fun write(file: File, text: String) {
        file.parentFile.mkdirs()
        val temporary = File(file.parentFile, ".${file.name}.tmp")
        temporary.writeText(text)
        check(temporary.renameTo(file)) { "Could not save tool sync state" }
    }

    /**
     * Kept outside tool-sync, so identify returns null for these files.
     */
    internal fun stateFile(c: Context, profile: String, kind: String) =
        File(c.filesDir, "tool-sync-state/$profile-$kind.json")

    // Stores a new content-addressed record version when the data's fingerprint changed.
    internal fun publish(root: File, state: JSONObject, id: String, data: JSONObject) {
        // The fingerprint covers only the data, so saving unchanged data writes nothing.
        val text = canonical(data).toByteArray()
        val fingerprint = hash(text)
        val previous = state.optJSONObject(id)
        if (previous?.optString("fingerprint") == fingerprint) return
        // The parents are the previous heads, linking each version to the one before it; the first
        // version has an empty parents array.
        val envelope = JSONObject().put("schema", 1)
            .put("parents", previous?.optJSONArray("heads") ?: JSONArray())
            .put("data", data)
        val recordText = canonical(envelope)
        // The version hash covers the parents as well, so the same data with a different history
        // gets a different file name.
        val version = hash(recordText.toByteArray())
        write(File(root, "records/$id/$version.json"), recordText)
        // Only the passed state object is changed; the caller must save it, for example with
        // write. The deleted flag is false when data has no "deleted" key.
        state.put(id, JSONObject().put("heads", JSONArray().put(version)).put("fingerprint", fingerprint).put("deleted", data.optBoolean("deleted")))
    }

    // Copies the source into a content-addressed asset and returns its path relative to root.
    private fun blob(
        c: Context,
        root: File,
        uri: String,
        maxBytes: Long = Long.MAX_VALUE,
        beforeWrite: (Int) -> Unit = {}
    ): String {
        // A random name lets several copies run in parallel; the finally block removes it, which
        // does nothing once it has been renamed.
        val temporary = File(root, ".asset-${UUID.randomUUID()}")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val parsed = Uri.parse(uri)
            (if (parsed.scheme == "file") FileInputStream(File(requireNotNull(parsed.path)))
            else c.contentResolver.openInputStream(parsed) ?: error("Attachment unavailable")).use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(512 * 1024)
                    while (true) {
                        // The callback runs before each read with 0 and after it with the byte
                        // count. An exception it throws stops the copy and the temporary file is
                        // still deleted.
                        beforeWrite(0)
                        // A zero-byte read throws, which keeps the loop from spinning forever.
                        val read = input.read(buffer); if (read < 0) break; if (read == 0) error("Attachment input returned no data"); beforeWrite(read)
                        // At least 1 MiB must stay free beyond the chunk; a full 512 KiB read
                        // needs more than 1.5 MiB of usable space.
                        check(root.usableSpace > 1024 * 1024 + read) { "Not enough space for attachments" }
                        // The size limit applies to each asset. With a limit of 1000 and 900 bytes
                        // already written, a 200-byte read fails.
                        check(temporary.length() + read <= maxBytes) { "Attachment exceeds backup size limit" }
                        digest.update(buffer, 0, read); output.write(buffer, 0, read)
                    }
                }
            }
            val value = digest.digest().joinToString("") { "%02x".format(it) }
            val destination = File(root, "assets/$value")
            destination.parentFile.mkdirs()
            // Identical content already stored under this hash is reused, and the new copy is
            // discarded.
            if (!destination.exists()) check(temporary.renameTo(destination))
            return "assets/$value"
        } finally {
            temporary.delete()
        }
    }

    /**
     * Works on a deep copy made through toString, so the caller's object is not changed.
     */
    internal fun portable(
        c: Context,
        root: File,
        source: JSONObject,
        maxAssetBytes: Long = Long.MAX_VALUE,
        beforeWrite: (Int) -> Unit = {}
    ): JSONObject {
        val payload = JSONObject(source.toString())
        val attachments = payload.optJSONArray("attachments") ?: JSONArray()
        for (index in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(index)
            if (attachment.getString("kind") in setOf("album", "folder")) {
                val folder = File(attachment.getString("path")).canonicalFile
                check(folder.isDirectory) { "Attached folder unavailable: ${attachment.getString("name")}" }
                val files = JSONArray()
                // Only pinned folders also record their subfolders, so empty folders can be
                // recreated.
                if (payload.optString("kind") == "pinned") {
                    val subdirectories = JSONArray()
                    // Symlinked folders and files are skipped, because their canonical and
                    // absolute paths differ. Sorting by relative path keeps the list, and so the
                    // fingerprint, stable.
                    folder.walkTopDown().onEnter { it.canonicalPath == it.absolutePath }
                        .filter { it != folder && it.isDirectory && it.canonicalPath == it.absolutePath }
                        .sortedBy { it.relativeTo(folder).path }
                        .forEach { subdirectory ->
                            require(subdirectories.length() < 50_000) { "Pinned folder has too many subfolders" }
                            subdirectories.put(subdirectory.relativeTo(folder).path)
                        }
                    attachment.put("directories", subdirectories)
                }
                folder.walkTopDown().onEnter { it.canonicalPath == it.absolutePath }
                    .filter { it.isFile && it.canonicalPath == it.absolutePath }
                    .sortedBy { it.relativeTo(folder).path }
                    .forEach { file ->
                        require(files.length() < 50_000) { "Attached folder has too many files" }
                        files.put(JSONObject().put("name", file.relativeTo(folder).path)
                            .put("blob", blob(c, root, Uri.fromFile(file).toString(), maxAssetBytes, beforeWrite)))
                    }
                // The folder's location is cleared, and only the list of relative names with blobs
                // is kept.
                attachment.put("files", files).put("path", JSONObject.NULL).put("uri", "")
            } else {
                attachment.put("blob", blob(c, root, attachment.getString("uri"), maxAssetBytes, beforeWrite)).put("path", JSONObject.NULL).put("uri", "")
            }
        }
        val recordings = payload.optJSONArray("recordings") ?: JSONArray()
        for (index in 0 until recordings.length()) {
            val recording = recordings.getJSONObject(index)
            // Unlike attachments, a recording's path becomes an empty string, not JSON null.
            recording.put("blob", blob(c, root, Uri.fromFile(File(recording.getString("path"))).toString(), maxAssetBytes, beforeWrite)).put("path", "")
        }
        return payload
    }

    private fun asset(root: File, path: String): File {
        // Accepts only "assets/" followed by exactly 64 hex characters, naming a regular file not
        // reached through a symlink.
        require(path.matches(Regex("assets/[0-9a-f]{64}")))
        val file = File(root, path)
        require(file.isFile && file.canonicalFile == file.absoluteFile)
        return file
    }

    /**
     * Reverses portable on a deep copy, pointing each reference at a real file under the app's
     * files directory.
     */
    internal fun local(c: Context, root: File, source: JSONObject): JSONObject {
        val payload = JSONObject(source.toString())
        val attachments = payload.optJSONArray("attachments") ?: JSONArray()
        for (index in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(index)
            val target: File
            if (attachment.has("files")) {
                // The folder name hashes the whole attachment, file list included, so the same
                // folder contents map to the same import folder.
                target = File(c.filesDir, "tool-sync-imports/${hash(canonical(attachment).toByteArray())}")
                target.mkdirs()
                val subdirectories = attachment.optJSONArray("directories") ?: JSONArray()
                require(subdirectories.length() <= 50_000)
                for (directoryIndex in 0 until subdirectories.length()) {
                    val relative = subdirectories.getString(directoryIndex)
                    require(SyncPlan.validPath(relative))
                    val file = File(target, relative)
                    // Each relative path must pass SyncPlan.validPath and also stay inside the
                    // target after canonicalisation.
                    require(file.canonicalPath.startsWith("${target.canonicalPath}/"))
                    if (!file.isDirectory) check(file.mkdirs())
                }
                attachment.remove("directories")
                val files = attachment.getJSONArray("files")
                require(files.length() <= 50_000)
                for (fileIndex in 0 until files.length()) {
                    val imported = files.getJSONObject(fileIndex)
                    val name = imported.getString("name")
                    require(SyncPlan.validPath(name))
                    val file = File(target, name)
                    require(file.canonicalPath.startsWith("${target.canonicalPath}/"))
                    file.parentFile.mkdirs()
                    // Files that already exist are kept, so a reused import folder is not
                    // rewritten.
                    if (!file.exists()) asset(root, imported.getString("blob")).copyTo(file)
                }
                attachment.remove("files")
            } else {
                // A single attachment points straight at the stored asset in the sync root, with
                // no copy.
                target = asset(root, attachment.getString("blob"))
            }
            attachment.remove("blob")
            attachment.put("path", target.path).put("uri", Uri.fromFile(target).toString())
        }
        val recordings = payload.optJSONArray("recordings") ?: JSONArray()
        for (index in 0 until recordings.length()) {
            val recording = recordings.getJSONObject(index)
            val id = recording.getString("id")
            // The id must parse as a UUID, which limits the recording file name to that form.
            require(runCatching { UUID.fromString(id) }.isSuccess)
            val target = File(c.filesDir, "notes-recordings/$id.m4a")
            target.parentFile.mkdirs()
            // Recordings are overwritten on each import, unlike folder files.
            asset(root, recording.getString("blob")).copyTo(target, true)
            recording.remove("blob"); recording.put("path", target.path)
        }
        return payload
    }

    internal fun conflict(source: JSONObject, id: String): JSONObject {
        val payload = JSONObject(source.toString())
        // The payload's own id is entered first, so getOrPut keeps that mapping if a note has the
        // same id.
        val replacements = mutableMapOf(payload.getString("id") to id)
        (payload.optJSONArray("notes") ?: JSONArray()).let { notes -> for (index in 0 until notes.length()) {
            val oldId = notes.getJSONObject(index).getString("id")
            // The replacement id is derived from the new id plus the old one, so repeating a
            // conflict with the same id gives the same note ids.
            replacements.getOrPut(oldId) { UUID.nameUUIDFromBytes((id + oldId).toByteArray()).toString() }
        } }
        payload.put("id", id)
        if (payload.optString("kind") == "favorites" && payload.optString("entity") == "collection") {
            // The name is cut to 55 characters before the 16-character suffix, so it is at most 71
            // long.
            payload.put("name", payload.getString("name").take(55) + " (Sync conflict)")
        }
        for (key in listOf("notes", "todo_items", "todo_reminders", "attachments", "recordings")) {
            val rows = payload.optJSONArray(key) ?: continue
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                for (idKey in listOf("id", "note", "attachment_note")) {
                    // Only values found in the map are replaced; other references are left
                    // unchanged.
                    replacements[row.optString(idKey)]?.let { row.put(idKey, it) }
                }
                // Only the note whose old id was the payload's id ends up with the new id, so only
                // that note's title is marked.
                if (key == "notes" && row.getString("id") == id) row.put("title", row.getString("title") + " (Sync conflict)")
                if (key == "recordings") row.put("name", row.getString("name") + " (Sync conflict)")
            }
        }
        return payload
    }
}
