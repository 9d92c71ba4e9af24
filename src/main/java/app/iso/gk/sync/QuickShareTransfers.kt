/*
 * Keeps one JSON receipt per Quick Share transfer in app-private storage, so the history survives
 * restarts. The active map holds live entries from begin until finish. While a transfer is live,
 * progress, published and thumbnail change those entries, and save writes them to disk atomically
 * and bumps changes so observers reload. Calls for an id are expected in the order begin, then
 * updates, then finish; updates for an id that is not active return without effect. list reads the
 * receipts back from disk and swaps in the live entry for any transfer still active.
 */
package app.iso.gk.sync

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.AtomicFile
import androidx.lifecycle.MutableLiveData
import com.bumptech.glide.Glide
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** Resilient per-transfer Quick Share history. Each transfer has its own durable receipt under app-private storage. */
object QuickShareTransfers {
    /**
     * Holds a nanoTime stamp that only signals that something changed; postValue lets any thread
     * set it.
     */
    val changes = MutableLiveData(0L)
    /**
     * Live entries keyed by transfer id, changed in place and then saved; list hands out copies,
     * never these objects.
     */
    private val active = linkedMapOf<String, JSONObject>()
    /**
     * elapsedRealtime of the last save for each id, used with publishedAt to throttle progress;
     * finish clears both.
     */
    private val savedAt = linkedMapOf<String, Long>()
    private val publishedAt = linkedMapOf<String, Long>()

    private fun directory(context: Context) = File(context.filesDir, "quick-share-history").apply { mkdirs() }
    private fun file(context: Context, id: String): File {
        // Names the receipt by the 64-character hex SHA-256 of the id, so any id, even one with
        // ':' or '/', becomes one flat name of fixed length.
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(directory(context), "$digest.json")
    }

    private fun save(context: Context, entry: JSONObject) {
        val target = file(context, entry.getString("id"))
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        // AtomicFile writes to a side file that only finishWrite commits; failWrite throws it
        // away, so the previous receipt stays intact and the error reaches the caller.
        try {
            stream.write(entry.toString().toByteArray())
            atomic.finishWrite(stream)
            // The receipt's modification time follows the transfer's start time.
            file(context, entry.getString("id")).setLastModified(entry.optLong("time", System.currentTimeMillis()))
        } catch (thrown: Throwable) {
            atomic.failWrite(stream)
            throw thrown
        }
        // Runs only after a successful write.
        changes.postValue(System.nanoTime())
    }

    @Synchronized
    fun begin(context: Context, id: String, incoming: Boolean, device: String, files: List<Pair<String, Long>>, method: String = "Quick Share") {
        // A repeated begin for a live id is ignored, so the progress already recorded is not
        // reset.
        if (active.containsKey(id)) return
        val entry = JSONObject().put("id", id).put("time", System.currentTimeMillis())
            .put("incoming", incoming).put("device", device).put("method", method).put("status", "Transferring")
            .put("items", JSONArray(files.map { (name, size) -> item(name, size) }))
        active[id] = entry
        save(context, entry)
    }

    /** Creates a bounded 96x96 thumbnail for image and video files. */
    fun thumbnail(context: Context, id: String, name: String, source: File) {
        val mediaExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "mp4", "mkv", "mov", "webm", "3gp")
        if (source.extension.lowercase() !in mediaExtensions) return  // Other files get no thumbnail.
        val target = Glide.with(context.applicationContext).asBitmap().load(source).submit(96, 96)
        try {
            // Blocks the calling thread for at most 2 seconds while Glide decodes the image.
            val thumbnail = target.get(2, TimeUnit.SECONDS)
            // The folder is named after the receipt hash, so delete can remove every thumbnail of
            // a transfer at once.
            val dir = File(context.filesDir, "quick-share-thumbnails/${file(context, id).nameWithoutExtension}").apply { mkdirs() }
            val out = File(dir, MessageDigest.getInstance("SHA-256").digest(name.toByteArray()).joinToString("") { "%02x".format(it) } + ".jpg")
            out.outputStream().use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            // Decoding and encoding run outside the lock. If the transfer has finished in the
            // meantime, the file stays on disk but no item points to it.
            synchronized(this) {
                val entry = active[id] ?: return
                val items = entry.getJSONArray("items")
                repeat(items.length()) { if (items.getJSONObject(it).optString("name") == name) items.getJSONObject(it).put("thumbnail", out.path) }
                save(context, entry)
            }
        } catch (_: Exception) {
            // Thumbnails are best-effort; failures are ignored.
        } finally {
            Glide.with(context.applicationContext).clear(target)
        }
    }

    /**
     * A negative size is stored as 0.
     */
    private fun item(name: String, size: Long) = JSONObject().put("name", name).put("size", size.coerceAtLeast(0)).put("bytes", 0).put("status", "Waiting")

    @Synchronized
    fun progress(context: Context, id: String, name: String, size: Long, bytes: Long, verified: Boolean = false) {
        val entry = active[id] ?: return
        val items = entry.getJSONArray("items")
        // An unknown name is added as a new item, so files first reported mid-transfer are still
        // recorded.
        val item = (0 until items.length()).map(items::getJSONObject).firstOrNull { it.optString("name") == name }
            ?: item(name, size).also(items::put)
        // Clamps bytes, e.g. size 100 and bytes 130 give 100, and size -1 gives size 0 and bytes
        // 0.
        item.put("size", size.coerceAtLeast(0)).put("bytes", bytes.coerceIn(0, size.coerceAtLeast(0)))
            .put("status", if (verified) "Verified" else "Transferring")
        val now = android.os.SystemClock.elapsedRealtime()
        // Unverified progress is saved at most every 5 s and published at most every 750 ms in between.
        if (!verified && now - (savedAt[id] ?: 0L) <= 5000L) {
            if (now - (publishedAt[id] ?: 0L) > 750L) { publishedAt[id] = now; changes.postValue(System.nanoTime()) }
            return
        }
        savedAt[id] = now; save(context, entry)
    }

    @Synchronized
    fun published(context: Context, id: String, name: String, file: File) {
        val entry = active[id] ?: return
        val items = entry.getJSONArray("items")
        // Changes memory only; the path reaches disk with the next save from progress, thumbnail
        // or finish.
        repeat(items.length()) { if (items.getJSONObject(it).optString("name") == name) items.getJSONObject(it).put("path", file.path) }
    }

    @Synchronized
    fun finish(context: Context, id: String, status: String, files: List<File> = emptyList()) {
        // Removing the entry first makes a second finish for the same id do nothing.
        val entry = active.remove(id) ?: return
        savedAt.remove(id); publishedAt.remove(id)
        entry.put("status", status)
        val items = entry.getJSONArray("items")
        repeat(items.length()) {
            val item = items.getJSONObject(it)
            // Completed marks every item done with bytes set to its size; any other status
            // overwrites every item that is not already Verified.
            if (status == "Completed") item.put("status", "Completed").put("bytes", item.optLong("size"))
            else if (item.optString("status") != "Verified") item.put("status", status)
        }
        files.forEach { output ->
            val item = (0 until items.length()).map(items::getJSONObject).firstOrNull { it.optString("name") == output.name }
            // Outputs whose path is already recorded are skipped. Others are matched by file name,
            // or else added as completed items with their length on disk.
            if ((0 until items.length()).any { items.getJSONObject(it).optString("path") == output.path }) return@forEach
            if (item != null) item.put("path", output.path)
            else items.put(item(output.name, output.length()).put("bytes", output.length()).put("status", "Completed").put("path", output.path))
        }
        save(context, entry)
    }

    @Synchronized
    fun list(context: Context, limit: Int = 30): List<JSONObject> = directory(context).listFiles().orEmpty().asSequence()
        .mapNotNull(::receiptFile).distinct()
        .sortedByDescending(::lastModifiedOrBackup)
        .mapNotNull(::parseReceipt)
        .filterNot { it.optBoolean("deleted") }
        .take(limit)
        .map { saved -> active[saved.optString("id")]?.let { JSONObject(it.toString()) } ?: interruptedReceipt(saved) }
        .toList()
        .sortedByDescending { it.optLong("time") }

    // AtomicFile stores a recoverable copy as `name.json.bak` beside `name.json`.
    // Map either variant to the logical `.json` receipt so we do not inspect the same crash artifact twice.
    private fun receiptFile(file: File): File? = when {
        file.name.endsWith(".json") -> file
        file.name.endsWith(".json.bak") -> File(file.parentFile, file.name.removeSuffix(".bak"))
        else -> null
    }

    /**
     * When the .json is missing, lastModified is 0, so the .bak time is used.
     */
    private fun lastModifiedOrBackup(file: File): Long = file.lastModified().takeIf { it > 0 }
        ?: File("${file.path}.bak").lastModified()

    // Unreadable or malformed receipts are skipped.
    private fun parseReceipt(receipt: File): JSONObject? = runCatching {
        JSONObject(AtomicFile(receipt).readFully().decodeToString())
    }.getOrNull()

    // A saved transfer still marked as transferring but no longer active was interrupted.
    // The change is kept in memory only and not written back.
    private fun interruptedReceipt(receipt: JSONObject) = receipt.apply {
        if (optString("status") == "Transferring") {
            put("status", "Interrupted")
            optJSONArray("items")?.let { items ->
                repeat(items.length()) { items.optJSONObject(it)?.takeIf { item -> item.optString("status") in setOf("Waiting", "Transferring") }?.put("status", "Interrupted") }
            }
        }
    }

    /** Tombstones instead of physically deleting, keeping later legacy imports idempotent. */
    @Synchronized
    fun delete(context: Context, id: String) {
        // Never erase state still owned by the in-memory active writer.
        if (active.containsKey(id)) return
        // The tombstone replaces the receipt with only id and deleted, but keeps the same file
        // name, so the exists check in importLegacy still sees it.
        save(context, JSONObject().put("id", id).put("deleted", true))
        File(context.filesDir, "quick-share-thumbnails/${file(context, id).nameWithoutExtension}").deleteRecursively()
    }

    @Synchronized
    fun importLegacy(context: Context, entries: List<JSONObject>) {
        entries.forEach { legacy ->
            val id = "legacy:${legacy.optLong("time")}:${legacy.optString("device")}:${legacy.optBoolean("incoming")}"
            if (file(context, id).exists()) return@forEach
            val imported = JSONObject(legacy.toString()).put("id", id)
            val items = JSONArray()
            val paths = legacy.optJSONArray("receivedFiles")
            repeat(paths?.length() ?: 0) {
                val path = File(paths!!.getString(it))
                // Every item takes the entry's overall status; size and bytes come from the file's
                // current length, which is 0 if the file is gone.
                items.put(item(path.name, path.length()).put("bytes", path.length()).put("status", legacy.optString("status")).put("path", path.path))
            }
            imported.put("items", items)
            save(context, imported)
        }
    }

    /**
     * For example, /storage/emulated/0/Download/a.jpg becomes Download/a.jpg; paths with neither
     * prefix are returned unchanged.
     */
    fun displayPath(path: String): String = path.replace(Regex("^/storage/emulated/[0-9]+/"), "").removePrefix("/storage/self/primary/")
}
