/*
 * Saves and restores duplicate-scan progress as JSON files written through AtomicFile. `save`
 * streams a full snapshot (version 1). `saveProgress` writes a small version-2 file that points to
 * a `.source` manifest holding the candidate list, and `load` merges the two back together. `load`
 * parses with a streaming JsonReader, sharing one MediaItemObj per uri and one copy of repeated
 * folder and mime strings. `checkpointFiles` first moves the single legacy file into the per-run
 * directory. `loadAll` and `forEachSaved` then yield the first readable snapshot for each runId,
 * in file-name order.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.util.JsonReader
import android.util.JsonToken
import androidx.core.net.toUri
import androidx.core.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import app.iso.gk.viewmodel.DuplicateFinderViewModel
import java.io.BufferedWriter
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checkpoint files for the duplicate scan, so that a scan's progress can be restored from disk.
 */
object DuplicateScanCheckpoint {

    /**
     * Single-file location from the older layout; within this object it is only read, and then
     * cleared, by `checkpointFiles` during migration.
     */
    fun file(context: Context): File = File(context.filesDir, "duplicate-paused.json")

    /**
     * The file name is a name-based UUID of the runId bytes, so the same runId always maps to the
     * same file; the directory is created on every call.
     */
    fun file(context: Context, runId: String): File =
        File(context.filesDir, "duplicate-checkpoints").also { it.mkdirs() }
            .let { File(it, UUID.nameUUIDFromBytes(runId.toByteArray()).toString() + ".json") }

    /**
     * A legacy snapshot without a runId gets a random "legacy-" id, and an existing per-run file
     * is never overwritten. The legacy file is cleared whenever it loaded, whether or not it was
     * copied.
     */
    private fun checkpointFiles(context: Context): List<File> {
        val legacy = file(context)
        load(legacy)?.let { saved ->
            val migrated = saved.takeIf { it.runId.isNotBlank() } ?: saved.copy(runId = "legacy-${UUID.randomUUID()}")
            val destination = file(context, migrated.runId)
            if (load(destination) == null) save(destination, migrated)
            clear(legacy)
        }
        // `.json.bak` names are mapped back to their base file so a snapshot left only in
        // AtomicFile's backup is still found, and `distinct` drops the duplicate. Manifests end in
        // `.json.source` and are not listed. Sorting by name decides which file wins when two
        // share a runId.
        return File(context.filesDir, "duplicate-checkpoints").listFiles().orEmpty()
            .filter { it.name.endsWith(".json") || it.name.endsWith(".json.bak") }
            .map { File(it.path.removeSuffix(".bak")) }.distinct()
            .sortedBy { it.name }
    }

    /**
     * `next` is the index of the next candidate to process, and `load` only accepts values in
     * 0..candidates.size.
     */
    data class Saved(
        val label: String,
        val trees: List<Uri>,
        val candidates: List<MediaItemObj>,
        val entries: List<DuplicateFinderViewModel.Entry>,
        val next: Int,
        val skipped: Int,
        val discovering: Boolean = false,
        val runId: String = "",
        val options: DuplicateScanOptions = DuplicateScanOptions(),
        val resumeOnReopen: Boolean = false,
        val likelyCopies: Int = 0,
        val batchesDone: Int = 0,
        val automated: Boolean = false,
    )

    /**
     * The JSON keys here must match those read back by the JSONObject overload below.
     */
    internal fun media(m: MediaItemObj) = JSONObject()
        .put("id", m.id).put("uri", m.uri.toString()).put("name", m.nameRaw)
        .put("folder", m.folderPath).put("folderName", m.folderName)
        .put("size", m.size).put("type", m.mediaType).put("mime", m.mimeType)
        .put("duration", m.duration).put("added", m.dateAdded).put("modified", m.dateModified)

    /**
     * A missing `id`, `uri`, `size`, `type` or `duration` throws, which makes `load` return null.
     * An empty folder value or the text "null" becomes a null field.
     */
    internal fun media(j: JSONObject) = MediaItemObj(
        id = j.getLong("id"), uri = j.getString("uri").toUri(), nameRaw = j.optString("name"),
        folderPath = j.optString("folder").takeIf { it.isNotEmpty() && it != "null" },
        folderName = j.optString("folderName").takeIf { it.isNotEmpty() && it != "null" },
        size = j.getLong("size"), mediaType = j.getInt("type"),
        mimeType = j.optString("mime"),
        duration = j.getLong("duration"), dateAdded = j.optLong("added"), dateModified = j.optLong("modified")
    )

    /**
     * AtomicFile writes to a temporary file and only replaces the target on `finishWrite`, so a
     * crash mid-write leaves the previous snapshot intact. runId is written first so `owner` can
     * find it in the file's opening characters. `options` is written as whatever `encode`
     * produces, and `load` reads it back with `nextInt`.
     */
    @Synchronized
    fun save(file: File, s: Saved) {
        // The candidate list is streamed to disk item by item rather than built as one JSONObject.
        val started = AtomicFile(file)
        val out = started.startWrite()
        try {
            val writer = BufferedWriter(out.writer(Charsets.UTF_8), 8192)
            writer.write(
                "{\"runId\":${JSONObject.quote(s.runId)},\"version\":1," +
                    "\"label\":${JSONObject.quote(s.label)}," +
                    "\"automated\":${s.automated}," +
                    "\"options\":${s.options.encode()}," +
                    "\"resumeOnReopen\":${s.resumeOnReopen}," +
                    "\"likelyCopies\":${s.likelyCopies}," +
                    "\"batchesDone\":${s.batchesDone}," +
                    "\"trees\":${JSONArray(s.trees.map { it.toString() })}," +
                    "\"discovering\":${s.discovering},\"next\":${s.next},\"skipped\":${s.skipped}," +
                    "\"candidates\":["
            )
            // A comma goes before every item except the first, which keeps the array valid when
            // the list is empty.
            s.candidates.forEachIndexed { i, m ->
                if (i > 0) writer.write(",")
                writer.write(media(m).toString())
            }
            writer.write("],\"entries\":[")
            s.entries.forEachIndexed { i, e ->
                if (i > 0) writer.write(",")
                // Each entry is the fingerprint's own encoding plus a "media" key, and `load`
                // decodes that same object back with `decode`.
                writer.write(DuplicateFingerprintCache.encode(e.fingerprint).put("media", media(e.media)).toString())
            }
            writer.write("]}")
            writer.flush()
            // On any failure the temporary write is discarded and the error is rethrown to the
            // caller.
            started.finishWrite(out)
        } catch (t: Throwable) { started.failWrite(out); throw t }
    }

    // Numbers are read as strings; JSONObject converts them on access.
    private fun JsonReader.value(): Any = when (peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val j = JSONObject()
            beginObject()
            while (hasNext()) { val name = nextName(); j.put(name, value()) }
            endObject()
            j
        }
        JsonToken.BEGIN_ARRAY -> {
            val a = JSONArray()
            beginArray()
            while (hasNext()) a.put(value())
            endArray()
            a
        }
        JsonToken.BOOLEAN -> nextBoolean()
        JsonToken.NULL -> {
            nextNull()
            JSONObject.NULL
        }
        else -> nextString()
    }

    @Synchronized
    fun load(file: File): Saved? {
        return try {
            val input = AtomicFile(file).openRead()
            JsonReader(input.bufferedReader(Charsets.UTF_8)).use { reader ->
                var runId = ""; var version = 0; var label = ""; var next = 0; var skipped = 0
                var discovering = false; var resumeOnReopen = false
                var automated = false
                var likelyCopies = 0; var batchesDone = 0
                var options = DuplicateScanOptions()
                val trees = ArrayList<Uri>(); val candidates = ArrayList<MediaItemObj>()
                val entries = ArrayList<DuplicateFinderViewModel.Entry>()
                var manifest = ""
                // Both maps live for one call. Candidates and entries that share a uri get the
                // same MediaItemObj instance, and the first occurrence's fields win.
                val strings = HashMap<String, String>()
                val byUri = HashMap<String, MediaItemObj>()
                fun intern(value: String?): String? = value?.let { strings.getOrPut(it) { it } }
                fun item(j: JSONObject): MediaItemObj {
                    val uri = j.getString("uri")
                    byUri[uri]?.let { return it }
                    val base = media(j)
                    val canonical = base.copy(
                        folderName = intern(base.folderName),
                        folderPath = intern(base.folderPath),
                        mimeType = intern(base.mimeType)
                    )
                    byUri[uri] = canonical
                    return canonical
                }
                reader.beginObject()
                // Keys may appear in any order, and unknown keys are skipped.
                while (reader.hasNext()) when (reader.nextName()) {
                    "runId" -> runId = reader.nextString()
                    "version" -> version = reader.nextInt()
                    "label" -> label = reader.nextString()
                    "manifest" -> manifest = reader.nextString()
                    "trees" -> { reader.beginArray(); while (reader.hasNext()) trees.add(reader.nextString().toUri()); reader.endArray() }
                    "candidates" -> { reader.beginArray(); while (reader.hasNext()) candidates.add(item(reader.value() as JSONObject)); reader.endArray() }
                    "entries" -> {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            val j = reader.value() as JSONObject
                            entries.add(
                                DuplicateFinderViewModel.Entry(
                                    item(j.getJSONObject("media")),
                                    DuplicateFingerprintCache.decode(j)
                                )
                            )
                        }
                        reader.endArray()
                    }
                    "next" -> next = reader.nextInt()
                    "skipped" -> skipped = reader.nextInt()
                    "discovering" -> discovering = reader.nextBoolean()
                    "resumeOnReopen" -> resumeOnReopen = reader.nextBoolean()
                    "automated" -> automated = reader.nextBoolean()
                    "likelyCopies" -> likelyCopies = reader.nextInt()
                    "batchesDone" -> batchesDone = reader.nextInt()
                    "options" -> options = DuplicateScanOptions.decode(reader.nextInt())
                    else -> reader.skipValue()
                }
                reader.endObject()
                // A version-2 file must name exactly its own `.source` manifest. The manifest is
                // loaded recursively and supplies the label, trees, options, candidates and
                // entries, and its runId must match. For example, next=40 against a 30-candidate
                // manifest returns null.
                if (version == 2) {
                    if (manifest != file.name + ".source") return null
                    val source = load(File(file.parentFile, manifest)) ?: return null
                    if (source.runId != runId || next !in 0..source.candidates.size) return null
                    return source.copy(
                        next = next,
                        skipped = skipped,
                        resumeOnReopen = resumeOnReopen,
                        likelyCopies = likelyCopies,
                        batchesDone = batchesDone,
                    )
                }
                if (version != 1) return null
                // Reject an inconsistent snapshot.
                if (next !in 0..candidates.size) return null
                Saved(label, trees, candidates, entries, next, skipped,
                    discovering, runId, options, resumeOnReopen, likelyCopies, batchesDone, automated)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Reads only the first 512 characters and takes the runId string from them. It returns null
     * for a missing file, a read error, or no match.
     */
    private fun owner(file: File): String? = try {
        AtomicFile(file).openRead().bufferedReader(Charsets.UTF_8).use { reader ->
            val prefix = CharArray(512); val count = reader.read(prefix)
            Regex("""runId"\s*:\s*"([^"]*)""").find(if (count > 0) String(prefix, 0, count) else "")?.groupValues?.get(1)
        }
    } catch (_: Throwable) { null }

    /** Writes the progress file, first writing the candidate manifest when it is missing or owned by another run. */
    @Synchronized
    fun saveProgress(file: File, s: Saved) {
        val manifest = File(file.parentFile, file.name + ".source")
        // The full candidate list is written only when the manifest is missing or belongs to
        // another run. It is saved with no entries and next=0, so later progress saves stay small.
        if (owner(manifest) != s.runId || !manifest.exists()) {
            save(manifest, s.copy(entries = emptyList(), next = 0))
        }
        // Only counters go into the progress file; everything else is restored from the manifest
        // on load.
        val progress = JSONObject()
            .put("runId", s.runId).put("version", 2).put("likelyCopies", s.likelyCopies)
            .put("batchesDone", s.batchesDone).put("manifest", manifest.name)
            .put("next", s.next).put("skipped", s.skipped)
            .put("resumeOnReopen", s.resumeOnReopen)
        val started = AtomicFile(file)
        val out = started.startWrite()
        try { out.write(progress.toString().toByteArray(Charsets.UTF_8)); started.finishWrite(out) }
        catch (error: Throwable) { started.failWrite(out); throw error }
    }

    @Synchronized
    fun clear(file: File, runId: String? = null) {
        // With a runId given, a file owned by a different run is left alone. A missing or
        // unreadable owner still lets deletion proceed, and the manifest is checked on its own
        // below.
        if (runId != null) { val current = owner(file); if (!current.isNullOrEmpty() && current != runId) return }
        AtomicFile(file).delete()
        val manifest = File(file.parentFile, file.name + ".source")
        if (runId != null) { val current = owner(manifest); if (!current.isNullOrEmpty() && current != runId) return }
        AtomicFile(manifest).delete()
    }

    fun loadAll(context: Context): List<Saved> {
        // Files that fail to load are dropped, and only the first snapshot per runId in name order
        // is kept.
        val loaded = checkpointFiles(context).mapNotNull(::load)
        val seen = HashSet<String>()
        return loaded.filter { seen.add(it.runId) }
    }

    /**
     * Each file is loaded only after `consume` has returned for the previous one, and snapshots
     * with an already-seen runId are skipped.
     */
    suspend fun forEachSaved(context: Context, consume: suspend (Saved) -> Unit) {
        val seen = HashSet<String>()
        checkpointFiles(context).forEach { file ->
            val saved = load(file) ?: return@forEach
            if (seen.add(saved.runId)) consume(saved)
        }
    }
}
