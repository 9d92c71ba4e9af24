package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import app.iso.gk.notes.NotesRepository
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.notes.TodoReminders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext

internal object ToolBackup {
    /**
     * Bounds each serialized line, both when capture writes it and when rows reads it back.
     */
    private const val MAX_RECORD = 16 * 1024 * 1024
    /**
     * Categories missing from this map make getValue throw in capture and restore, while
     * validateTools skips them through mapNotNull.
     */
    val kinds = mapOf(
        SettingsBackup.Category.NOTES to "note",
        SettingsBackup.Category.TODOS to "todo",
        SettingsBackup.Category.VOICE to "voice",
    )
    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex. A SHA-256 digest is 32 bytes,
     * so the result is 64 characters, the same length the asset regex demands.
     */
    private fun hash(f: File) = f.inputStream().use { i ->
        val d = MessageDigest.getInstance("SHA-256")
        val b = ByteArray(65536)
        while (true) {
            val n = i.read(b)
            if (n < 0) break
            d.update(b, 0, n)
        }
        d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * For kind "note" this reads tools-note.jsonl, rejecting any line over MAX_RECORD with the
     * given message.
     */
    internal fun rows(dir: File, kind: String) = BackupRecords.read(File(dir, "tools-$kind.jsonl"), MAX_RECORD, "Tool record exceeds 16 MB")

    // Attachments are content-addressed: the file name must be the SHA-256 of its contents.
    internal fun asset(dir: File, name: String): File {
        // matches() needs the whole string to fit, so the name must be exactly "assets/" followed
        // by 64 lowercase hex characters.
        require(Regex("assets/[0-9a-f]{64}").matches(name)) { "Invalid attachment path" }
        val base = dir.canonicalFile
        val file = File(base, name); require(file.isFile) { "Attachment missing: $name" }
        // A path that passes through a symbolic link canonicalizes to a different location than
        // its absolute form, so such files are rejected.
        require(file.canonicalFile == file.absoluteFile) { "Invalid attachment location" }
        // file.name is only the 64-hex part, so this compares the content digest with the name.
        require(hash(file) == file.name) { "Attachment checksum failed" }
        return file
    }

    suspend fun capture(c: Context, dir: File, category: SettingsBackup.Category, repo: NotesRepository) =
        repo.toolSyncSession {
        val kind = kinds.getValue(category)
        var n = 0
        // Profiles known only to the repository have no entry here and get fallback metadata
        // below.
        val profiles = GalleryProfiles.list(c).associateBy { it.id }
        coroutineContext.let { ctx -> BackupIO.output(File(dir, "tools-$kind.jsonl")) { ctx.ensureActive() }.bufferedWriter().use { out ->
            (profiles.keys + repo.toolProfiles()).forEach { profile ->
                val snapshot = repo.toolSnapshot(profile, kind)
                // An empty snapshot passes without unlocking, so only profiles holding tools of
                // this kind need authorization.
                check(snapshot.length() == 0 || ProfileSecurity.authorized(c, profile)) { "Unlock the profile before backing up its tools" }
                for (i in 0 until snapshot.length()) {
                    // The callback checks cancellation and free staging space for each byte count
                    // that portable reports.
                    val data = ToolSyncData.portable(c, dir, snapshot.getJSONObject(i)) { bytes -> ctx.ensureActive(); BackupStagingSpace.requireAvailable(dir.usableSpace, bytes) }
                    val meta = profiles[profile]
                    // Each line is {"profile":{id,name,albums,mode,color,avatar},"data":...}.
                    // Missing metadata becomes "Restored profile", no albums, mode -1, null color
                    // and avatar "person". The length check throws before the line is appended.
                    out.append(JSONObject().put("profile", JSONObject().put("id", profile).put("name", meta?.name ?: "Restored profile").put("albums", JSONArray(meta?.albums ?: emptyList<String>())).put("mode", meta?.mode ?: -1).put("color", meta?.color ?: JSONObject.NULL).put("avatar", meta?.avatar ?: "person")).put("data", data).toString().also { require(it.length <= MAX_RECORD) { "Tool record exceeds 16 MB" } }).append('\n'); n++
                }
            }
        } }
        "$n records, including attachments"
    }

    suspend fun validate(c: Context, dir: File, categories: Set<SettingsBackup.Category>) {
        withContext(Dispatchers.IO) { validateTools(categories, c, dir) }
    }

    // Copy of the record without the blob references, which only make sense inside the backup.
    internal fun metadata(source: JSONObject) = JSONObject(source.toString()).apply {
        listOf("attachments", "recordings").forEach { name ->
            val values = optJSONArray(name) ?: return@forEach
            for (i in 0 until values.length()) { values.getJSONObject(i).remove("blob"); values.getJSONObject(i).remove("files") }
        }
    }

    internal fun materialize(c: Context, dir: File, profile: String, kind: String, source: JSONObject): JSONObject {
        val value = metadata(source)
        val imports = File(c.filesDir, "tool-backup-imports").canonicalFile
        // Resolves to filesDir/tool-backup-imports/<profile>/<kind>/<id>. After canonicalization,
        // a profile or id containing ".." lands outside imports and fails the prefix check.
        val output = File(imports, "$profile/$kind/${source.getString("id")}").canonicalFile
        require(output.path.startsWith(imports.path + "/")) { "Invalid restore location" }
        // Copies through a verified temp file so a partial copy never replaces the destination.
        fun copy(blob: String, destination: File): File {
            val source = asset(dir, blob)
            require(destination.canonicalPath.startsWith(output.path + "/"))
            destination.parentFile!!.mkdirs()
            // A destination whose digest already matches is reused, so a repeated restore skips
            // the copy.
            if (destination.exists() && hash(destination) == source.name) return destination
            val temp = File(destination.parentFile, ".${UUID.randomUUID()}.tmp")
            // The finally block removes a failed temp file. After a successful rename the temp
            // path no longer exists.
            try { source.copyTo(temp); check(hash(temp) == source.name); check(temp.renameTo(destination)) { "Could not restore attachment" } } finally { temp.delete() }
            return destination
        }
        val attachments = source.optJSONArray("attachments") ?: JSONArray()
        for (i in 0 until attachments.length()) {
            val attachment = attachments.getJSONObject(i); val portable = value.getJSONArray("attachments").getJSONObject(i)
            // The directory name is the SHA-256 of the attachment's JSON text, so identical
            // entries share one directory.
            val id = MessageDigest.getInstance("SHA-256").digest(attachment.toString().toByteArray()).joinToString("") { "%02x".format(it) }
            // An attachment with "files" becomes a directory holding each file under its own name.
            // Otherwise "assets/<hex>" is copied to output/<id>/<hex>.
            val path = if (attachment.has("files")) File(output, id).also { current ->
                current.mkdirs(); val files = attachment.getJSONArray("files")
                for (item in 0 until files.length()) with(files.getJSONObject(item)) { copy(getString("blob"), File(current, getString("name"))) }
            } else copy(attachment.getString("blob"), File(output, "$id/${attachment.getString("blob").substringAfter('/')}"))
            // The entry at the same index in the stripped copy receives the local path and file
            // URI. This depends on metadata preserving array order.
            portable.put("path", path.path).put("uri", Uri.fromFile(path).toString())
        }
        val recordings = source.optJSONArray("recordings") ?: JSONArray()
        for (index in 0 until recordings.length()) with(recordings.getJSONObject(index)) {
            // A recording blob "assets/<hex>" is restored as output/<hex>.m4a.
            val path = copy(getString("blob"), File(output, "${getString("blob").substringAfter('/')}.m4a")); value.getJSONArray("recordings").getJSONObject(index).put("path", path.path)
        }
        return value
    }

    suspend fun restore(c: Context, dir: File, category: SettingsBackup.Category, replace: Boolean, repo: NotesRepository) = repo.toolSyncSession {
        val kind = kinds.getValue(category)
        // Maps each repository profile to the ids of its current tools of this kind, for the
        // authorization check and merge-mode skipping.
        val existing = buildMap {
            repo.toolProfiles().forEach { profile -> repo.toolSnapshot(profile, kind).let { tools -> put(profile, (0 until tools.length()).map { tools.getJSONObject(it).getString("id") }.toSet()) } }
        }
        if (replace) existing.filterValues { it.isNotEmpty() }.keys.forEach { check(ProfileSecurity.authorized(c, it)) { "Unlock the profile before replacing its tools" } }
        if (kind == "todo" && replace) repo.reminders().forEach { TodoReminders.cancel(c, it.profile, it.note) }
        if (replace) existing.keys.forEach { repo.clearToolKind(it, kind) }
        rows(dir, kind).forEach { record ->
            val profile = record.getJSONObject("profile").getString("id"); val data = record.getJSONObject("data")
            // In merge mode a record whose id already exists is skipped. A profile absent from
            // existing gets an empty set, so all its records are applied.
            if (!replace && data.getString("id") in existing[profile].orEmpty()) return@forEach
            val preferences = c.getSharedPreferences("gallery_profiles", 0)
            val albums = JSONArray(preferences.getString("profiles", "[]"))
            // The preferences are reread for each record, so a profile appended by an earlier
            // record is not appended twice. A failed commit throws.
            if (profile != "all-media" && (0 until albums.length()).none { albums.getJSONObject(it).optString("id") == profile }) check(preferences.edit().putString("profiles", albums.put(record.getJSONObject("profile")).toString()).commit())
            repo.applyToolSnapshot(profile, materialize(c, dir, profile, kind, data))
        }
        if (kind == "todo") repo.reminders().forEach { TodoReminders.schedule(c, it) }
    }
}

/**
 * Reads every tool record of the chosen categories and checks each attachment and recording
 * against its checksum, so a damaged backup fails before anything is cleared or restored.
 */
@Suppress("UNUSED_PARAMETER")
private fun validateTools(categories: Set<SettingsBackup.Category>, context: Context, dir: File) {
    categories.mapNotNull { ToolBackup.kinds[it] }.forEach { kind ->
        if (!File(dir, "tools-$kind.jsonl").isFile) return@forEach
        ToolBackup.rows(dir, kind).forEach { record ->
            record.getJSONObject("profile").getString("id")
            val data = record.getJSONObject("data")
            require(data.getString("id").isNotBlank()) { "Invalid ${kind} record" }
            listOf("attachments", "recordings").forEach { name ->
                val blobs = data.optJSONArray(name) ?: return@forEach
                for (i in 0 until blobs.length()) {
                    val blob = blobs.getJSONObject(i)
                    val files = blob.optJSONArray("files")
                    // Entries without "files" are checked as a single blob, while each entry of a
                    // files array is checked separately.
                    if (files == null) ToolBackup.asset(dir, blob.getString("blob"))
                    else for (j in 0 until files.length()) ToolBackup.asset(dir, files.getJSONObject(j).getString("blob"))
                }
            }
        }
    }
}
