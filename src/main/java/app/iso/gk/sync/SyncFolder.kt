/*
 * Manages a user-chosen sync folder as the storage side of sync. It scans directories into hashed
 * manifests, receives files into staged partial copies, and publishes or recycles destination
 * files only after verifying their content. All file work goes through a ConfinedFileAccess rooted
 * at the canonical folder, and every relative path is first approved by file(), which rejects
 * links and escapes. Incoming data follows offset, then append in order, then commit; commit
 * verifies the staged copy, rechecks the destination against the manifest and either moves the
 * file or copies it under a recovery receipt. requirePublication must run before writing, since it
 * replays an interrupted copy-based publish and caches whether this storage supports atomic
 * replacement.
 */
package app.iso.gk.sync

import android.content.Context
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.iso.gk.model.Album
import app.iso.gk.notes.ToolSyncData
import app.iso.gk.utils.AlbumFavorites
import app.iso.gk.utils.BackgroundWorkPriority
import app.iso.gk.utils.CreatedAlbums
import app.iso.gk.utils.FileBrowser
import app.iso.gk.utils.HistoryRecycleUndo
import app.iso.gk.utils.RecycleAlbums
import app.iso.gk.utils.RecyclePathPolicy
import app.iso.gk.utils.SettingsSharedPrefs
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays
import java.util.LinkedHashMap
import java.util.UUID

/**
 * guard runs before each step and each chunk, so any exception it throws aborts the operation at
 * that point; includes is a caller filter applied on top of options whenever files are counted or
 * scanned.
 */
class SyncFolder(
    private val context: Context,
    path: String,
    private val guard: () -> Unit,
    private val options: SyncOptions = SyncOptions(),
    private val includes: (String) -> Boolean = { true }
) : Closeable, app.iso.gk.sync.SyncActionStorage {
    // Per path, the hash recorded by the last scan or commit together with the size and third stat
    // field seen then; scanBatch clears it, so it only covers the latest scanned batch plus files
    // committed after it.
    private val markTargets = mutableMapOf<String, Triple<String, Long, Long>>()
    private val selectedRoot = File(path).absoluteFile
    // selectedRoot keeps the folder as given, while root resolves links; every confinement check
    // compares against root.
    val root = selectedRoot.canonicalFile
    // Construction fails unless the canonical folder lies outside the recycle area, is a readable
    // and writable directory, and is neither a filesystem root nor the primary shared-storage
    // root.
    init {
        require(!RecyclePathPolicy.contains(root.path)) { "Choose a normal folder, not Recycle Bin" }
        require(root.isDirectory && root.canRead() && root.canWrite()) { "Choose an accessible folder" }
        require(root.parentFile != null && root.path != "/storage/emulated/0") { "Choose a dedicated subfolder, not the storage root" }
    }
    private val access = ConfinedFileAccess(root)
    // Cached result of probePublication: null until the first requirePublication call, then true
    // when a staged file can be moved into place.
    private var atomicPublication: Boolean? = null
    // False whenever a copy-based publish may be in flight, so the next requirePublication or scan
    // rereads the receipt.
    private var publicationRecovered = false

    private fun rememberMark(path: String, hash: String) {
        // Records the current stat of a file whose hash is already known; throwing here means the
        // file vanished between hashing and marking.
        val stat = access.stat(path) ?: throw IllegalStateException("Sync file disappeared")
        markTargets[path] = Triple(hash, stat[1], stat[2])
    }
    // Returns the remembered entry without rehashing, but only while the file keeps the type, size
    // and third stat field it had when marked; null tells the caller to hash again.
    fun markEntry(path: String): SyncPlan.Entry? {
        val expected = markTargets[path] ?: return null
        if (!verifiedMarkTarget(path, expected.first)) return null
        return SyncPlan.Entry(path, expected.second, expected.first)
    }

    // True only for a regular file whose remembered hash equals hash and whose size and third stat
    // field are unchanged; a path never marked, or now missing, gives false.
    fun verifiedMarkTarget(path: String, hash: String): Boolean {
        val expected = markTargets[path] ?: return false
        val stat = access.stat(path) ?: return false
        return stat[0] == 1L && expected.first == hash &&
            expected.second == stat[1] && expected.third == stat[2]
    }

    // Recovery record for copy-based publishing, one per selected root.
    private val publicationReceipt by lazy {
        // The record name is the hex SHA-256 of the canonical root path. A later SyncFolder for
        // the same folder therefore finds a receipt left by an earlier one, and the record lives
        // in noBackupFilesDir.
        val id = MessageDigest.getInstance("SHA-256").digest(
            root.path.toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }
        AtomicFile(File(context.noBackupFilesDir, "sync-publication-$id.json"))
    }

    // A leftover record means a copy-based publish was interrupted; accept it only if the file verifies.
    private fun recoverPublication() {
        if (publicationRecovered) return
        // A missing receipt means nothing is pending. A FileNotFoundException while the base file
        // still exists is not treated as absence and propagates.
        val receipt = try {
            JSONObject(publicationReceipt.readFully().decodeToString())
        } catch (error: FileNotFoundException) {
            if (publicationReceipt.baseFile.exists()) throw error
            publicationRecovered = true
            return
        }
        val path = receipt.getString("path")
        // file() rejects a receipt path that is invalid or now escapes the root before anything is
        // inspected.
        file(path)
        val current = access.stat(path)
        // The interrupted publish is accepted when the destination is a regular file whose size
        // and SHA-256 both match the receipt. For example, a receipt for a 4096-byte file is
        // accepted only if the full 4096 bytes are present with the recorded hash.
        val borrowed = current != null && current[0] == 1L &&
            current[1] == receipt.getLong("size") &&
            hash(File(root, path)) == receipt.getString("hash")
        if (!borrowed) {
            // A different file at the destination stops everything. An absent destination means
            // the copy never produced anything, so the receipt is simply dropped.
            if (current != null) {
                throw IllegalStateException(
                    "A previous receive left an unverified file in this folder. Review it before retrying; the staged copy was kept."
                )
            }
            publicationReceipt.delete()
        } else {
            publicationReceipt.delete()
        }
        publicationRecovered = true
    }

    // Must run before any write. It replays an interrupted publish and probes atomic moves once
    // per instance. When atomicRequired is set it refuses storage that can only create files,
    // since replacing and removing need atomic moves.
    fun requirePublication(atomicRequired: Boolean = false) {
        recoverPublication()
        val atomic = atomicPublication ?: probePublication().also { atomicPublication = it }
        if (atomicRequired && !atomic) {
            throw IllegalStateException(
                "This storage can receive new files. It cannot safely replace or remove files for Sync. Choose another folder for Mirror, or use Backup · add only with Delete empty subfolders turned off."
            )
        }
    }

    // Checks whether a staged file can be moved into place atomically on this storage.
    private fun probePublication(): Boolean {
        // Random probe names avoid clashing with real files or earlier probes, and the
        // .obvoto-sync prefix keeps them out of scans.
        val target = ".obvoto-sync-check-${UUID.randomUUID()}"
        val source = ".obvoto-sync-partial/$target"
        var sourceExists = false
        var targetExists = false
        var atomic = false
        try {
            guard()
            access.createExclusive(source) { sourceExists = true }
            // If the move works, the source is gone and only the target needs removal. Otherwise
            // the target is created exclusively to prove the folder can at least receive new
            // files.
            atomic = access.tryPublish(source, target)
            if (atomic) {
                sourceExists = false
                targetExists = true
            } else {
                access.createExclusive(target) { targetExists = true }
            }
        } catch (failure: IOException) {
            throw IOException(
                "This folder cannot safely receive files. Check its storage access or choose another Sync destination.",
                failure
            )
        } finally {
            // The nested finally removes the target even if removing the source throws.
            try {
                if (sourceExists) access.remove(source)
            } finally {
                if (targetExists) access.remove(target)
            }
        }
        return atomic
    }

    private fun publishNewByCopy(staging: String, path: String, hash: String, size: Long) {
        // Checked before the receipt is written, so full storage fails without leaving a record
        // behind.
        if (size > root.usableSpace) {
            throw IllegalStateException(
                "Not enough space to publish this file. The staged copy was kept."
            )
        }
        val receipt = JSONObject().put("path", path).put("hash", hash)
            .put("size", size).toString().encodeToByteArray()
        // The receipt is written through AtomicFile and read back byte-for-byte before the
        // destination is touched, so recovery can find what was being published.
        val stream = publicationReceipt.startWrite()
        try {
            stream.write(receipt)
            publicationReceipt.finishWrite(stream)
        } catch (error: Exception) {
            publicationReceipt.failWrite(stream)
            throw error
        }
        val receiptVerified = publicationReceipt.readFully()
        if (!Arrays.equals(receiptVerified, receipt)) {
            throw IllegalStateException("Could not verify the receive recovery record")
        }
        // From here until the receipt is deleted, an interruption leaves the receipt for
        // recoverPublication to judge.
        publicationRecovered = false
        // Exclusive creation refuses to overwrite anything that appeared at the destination since
        // the manifest check.
        access.createExclusive(path) { output ->
            access.opened(staging) { input -> copyChunks(size, output, input) }
            ConfinedFileNative.sync(output)
            val copied = ConfinedFileNative.info(output)
            // Verifies through the written descriptor: its size and SHA-256 must match, and its
            // info must equal a fresh stat of path, showing the descriptor is the file now at that
            // path.
            val borrowed = copied[1] == size && digestDescriptor(output) == hash &&
                Arrays.equals(copied, access.stat(path))
            if (!borrowed) {
                throw IllegalStateException(
                    "The received file could not be verified at its destination; the staged copy was kept."
                )
            }
        }
        // Staging is removed before the receipt, so an interruption between the two still leaves a
        // receipt that accepts the verified destination.
        access.remove(staging)
        publicationReceipt.delete()
        publicationRecovered = true
    }

    // Copies size bytes from input to output at matching offsets, in chunks of at most 64 KiB. For
    // example, size 150000 reads 65536, 65536, then 18928. An empty read means the staged file is
    // shorter than size.
    private fun copyChunks(size: Long, output: Int, input: Int) {
        var copied = 0L
        require(size >= 0 && 0 <= size) { "Invalid Sync resume offset" }
        while (copied < size) {
            guard()
            val chunk = ConfinedFileNative.read(
                input, copied, minOf(65_536L, size - copied).toInt()
            )
            if (chunk.isEmpty()) throw IllegalStateException("Source changed or stopped sending before the file was complete")
            require(
                chunk.size <= 65_536 && chunk.size <= size - copied
            ) { "Sync chunk exceeds the agreed file size or chunk limit" }
            ConfinedFileNative.write(output, copied, chunk)
            copied += chunk.size
        }
    }

    // Comparing canonical and absolute paths rejects any symbolic link along the path. The prefix
    // check with a separator rejects the root itself and sibling folders whose names merely start
    // with the root's name.
    fun file(path: String): File {
        require(SyncPlan.validPath(path)) { "Invalid relative path" }
        val target = File(root, path)
        require(
            target.canonicalPath == target.absolutePath &&
                target.canonicalPath.startsWith(root.path + File.separator)
        ) { "Links and paths outside the Sync folder are not allowed" }
        return target
    }

    fun hash(file: File, progress: (Long) -> Unit = {}): String {
        // Files addressed through the chosen, possibly linked, folder path are made relative to
        // selectedRoot. The result is re-approved by file(), and the file's canonical path must
        // equal that approved path.
        val base = if (file.absolutePath.startsWith(root.path + File.separator)) root
            else selectedRoot
        val approved = file(file.absoluteFile.relativeTo(base).invariantSeparatorsPath)
        require(file.canonicalPath == approved.path) { "Hash target is outside the approved Sync folder" }
        return digestFile(approved, progress)
    }

    // Hashes through a descriptor opened by ConfinedFileAccess rather than by reopening the File
    // path.
    private fun digestFile(file: File, progress: (Long) -> Unit = {}): String {
        require(file.canonicalPath == file.absolutePath && file.path.startsWith(root.path + File.separator)) { "Hash target is outside the approved Sync folder" }
        return access.opened(file.relativeTo(root).invariantSeparatorsPath) { descriptor ->
            digestDescriptor(descriptor, progress)
        }
    }

    // Reads 128 KiB chunks from offset 0 up to the size seen at the start, passing progress the
    // running byte count. An empty read, or a different size at the end, means the file changed
    // while being hashed; this is raised as SyncBatchFileChanged so batch scans retry.
    private fun digestDescriptor(
        descriptor: Int,
        progress: (Long) -> Unit = {}
    ) = MessageDigest.getInstance("SHA-256").run {
        var done = 0L
        val total = ConfinedFileNative.size(descriptor)
        while (done < total) {
            guard()
            BackgroundWorkPriority.checkpoint(131_072)
            val chunk = ConfinedFileNative.read(descriptor, done, minOf(131_072L, total - done).toInt())
            if (chunk.isEmpty()) throw SyncBatchFileChanged()
            update(chunk); done += chunk.size; progress(done)
        }
        if (ConfinedFileNative.size(descriptor) != total) throw SyncBatchFileChanged()
        digest().joinToString("") { "%02x".format(it) }
    }

    // Builds a manifest of the whole tree: directories are visited depth-first in sorted order,
    // and each directory's files are sorted. Start and finish are logged along with the elapsed
    // time.
    fun manifest(): Map<String, SyncPlan.Entry> {
        val started = SystemClock.elapsedRealtime()
        SyncDiagnostics.event("manifest.start", mapOf("root" to SyncDiagnostics.ref(root.path), "freeBytes" to root.usableSpace))
        val entries = linkedMapOf<String, SyncPlan.Entry>()
        walk(entries)
        SyncDiagnostics.event("manifest.done", mapOf("files" to entries.size, "elapsedMs" to SystemClock.elapsedRealtime() - started))
        return entries
    }

    private fun walk(entries: LinkedHashMap<String, SyncPlan.Entry>, relativePath: String = "") {
        entries += batchManifest(relativePath) { _, _, _, _ -> }
        // The 50,000 limit applies to the running total across all directories visited so far, not
        // to one directory.
        require(entries.size <= 50_000) { "This preview supports up to 50,000 files per folder" }
        childBatches(relativePath).forEach { walk(entries, it) }
    }

    private fun childPath(parent: String, name: String) =
        if (parent.isEmpty()) name else "$parent/$name"

    // Always hides this class's own staging and probe entries and .nomedia. Other dot-names are
    // hidden only when excludeHidden is set.
    private fun visible(name: String) = !name.startsWith(".obvoto-sync") &&
        name != ".nomedia" && (!options.excludeHidden || !name.startsWith("."))

    // Path approval runs before creation, and the index is told about the directory afterwards.
    fun ensureDirectory(path: String) {
        guard()
        file(path)
        access.ensureDirectory(path)
        indexChanged(File(root, path).path)
    }

    fun childBatches(path: String) = inventory(path, false).children

    // A missing directory yields an empty inventory rather than an error. Only a call without
    // countFiles returns empty when subfolders are excluded. Child directories must pass
    // includesDirectory, and counted files must pass both file filters.
    internal fun inventory(path: String, countFiles: Boolean): SyncDirectoryInventory {
        guard()
        if (path.isNotEmpty()) file(path)
        val directory = access.stat(path) ?: return SyncDirectoryInventory()
        require(directory[0] == 2L) { "Sync folder changed into a file" }
        if (options.excludeSubfolders && !countFiles) {
            return SyncDirectoryInventory()
        }
        val children = mutableListOf<String>()
        var files = 0
        access.list(path).filter(::visible).forEach { name ->
            val child = childPath(path, name)
            // Entries that are neither a file nor a directory, or that vanish before stat, are
            // skipped.
            when (access.stat(child)?.get(0)) {
                2L -> if (options.includesDirectory(child)) children += child
                1L -> if (countFiles && options.includes(child) && includes(child)) files++
            }
        }
        return SyncDirectoryInventory(children.sorted(), files)
    }

    fun batchManifest(
        path: String,
        fileChanged: (String) -> Unit = {},
        progress: (Int, Int, Long, Long) -> Unit
    ): Map<String, SyncPlan.Entry> {
        // Up to three scans are tried. A change detected in the first two is logged and the batch
        // is rescanned from scratch, and the third failure propagates.
        repeat(3) { attempt ->
            try {
                return scanBatch(path, fileChanged, progress)
            } catch (changed: SyncBatchFileChanged) {
                if (attempt == 2) throw changed
                SyncDiagnostics.event(
                    "batch.scan_retry",
                    mapOf("directory" to SyncDiagnostics.ref(path), "attempt" to attempt + 1)
                )
            }
        }
        throw IllegalStateException("Sync preparation did not finish")
    }

    private fun scanBatch(
        relativePath: String,
        fileChanged: (String) -> Unit,
        progress: (Int, Int, Long, Long) -> Unit
    ): Map<String, SyncPlan.Entry> {
        // Clearing marks here means every mark comes from the latest scan or from a commit after
        // it.
        recoverPublication()
        markTargets.clear()
        guard()
        if (relativePath.isNotEmpty()) file(relativePath)
        val directory = access.stat(relativePath)
        if (directory == null) {
            progress(0, 0, 0, 0)
            return emptyMap()
        }
        require(directory[0] == 2L) { "Sync folder changed into a file" }
        val names = access.list(relativePath)
        val files = names.filter(::visible)
            .map { childPath(relativePath, it) }
            .filter {
                access.stat(it)?.get(0) == 1L && options.includes(it) &&
                    includes(it)
            }
            .sorted()
        require(files.size <= 50_000) { "Too many files in one folder batch" }
        // All files are stat-ed before any hashing, so totalBytes is known up front and each file
        // can be compared with its pre-hash stat.
        val expected = files.associateWith { access.stat(it) ?: throw SyncBatchFileChanged() }
        val totalBytes = expected.values.sumOf { it[1] }
        val entries = linkedMapOf<String, SyncPlan.Entry>()
        var processed = 0L
        progress(0, files.size, 0, totalBytes)
        files.forEachIndexed { index, path ->
            guard()
            file(path)
            val before = expected.getValue(path)
            fileChanged(path)
            // An I/O error on a file whose stat changed becomes a retry signal; on an unchanged
            // file it is a real failure.
            val current = try {
                hash(File(root, path)) { progress(index, files.size, processed + it, totalBytes) }
            } catch (error: IOException) {
                if (!before.contentEquals(access.stat(path))) throw SyncBatchFileChanged()
                throw error
            }
            // The entry uses the size from before hashing, so a file edited during hashing forces
            // a retry instead of producing a mismatched entry.
            if (!before.contentEquals(access.stat(path))) throw SyncBatchFileChanged()
            rememberMark(path, current)
            entries[path] = SyncPlan.Entry(path, before[1], current)
            processed += before[1]
            progress(index + 1, files.size, processed, totalBytes)
        }
        return entries
    }

    // Staged partial file, keyed by the target path digest and the expected content hash.
    private fun staging(path: String, hash: String): File {
        file(path)
        // Only lowercase 64-character hex is accepted, so the hash forms a plain file-name
        // component.
        require(hash.matches(Regex("[0-9a-f]{64}")))
        val id = MessageDigest.getInstance("SHA-256").digest(path.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(root, ".obvoto-sync-partial/$id-$hash.part")
    }

    private fun relative(file: File) = file.relativeTo(root).invariantSeparatorsPath

    // Checks the destination against the manifest value: null means it must be absent, and a hash
    // means it must be a regular file with that hash. Before publishing, a mismatch is raised as
    // SyncDestinationChanged with its reason; otherwise it is a generic refresh error.
    private fun expected(path: String, value: String?, beforePublish: Boolean = false) {
        file(path)
        val current = access.stat(path)
        val reason = when {
            value == null && current != null -> "destination appeared"
            value != null && current == null -> "destination disappeared"
            value == null || current != null && current[0] == 1L &&
                hash(File(root, path)) == value -> return
            else -> "destination differs from manifest"
        }
        if (beforePublish) throw SyncDestinationChanged(reason)
        throw IllegalStateException("Destination changed; refresh the sync preview")
    }

    // Returns how many bytes of this version are already staged. For example, 300 staged bytes of
    // a 1000-byte target resume at 300. A 1200-byte staged file cannot belong to a 1000-byte
    // target, so it is deleted and the transfer restarts at 0.
    override fun offset(path: String, hash: String, size: Long): Long {
        requirePublication()
        file(path)
        require(size >= 0)
        val file = relative(staging(path, hash))
        val current = access.stat(file)?.get(1) ?: 0L
        if (current <= size) return current
        access.remove(file)
        return 0L
    }

    // Chunks must arrive in order. Each is at most 512 KiB and must not pass size, and the staged
    // file must be exactly offset bytes long, so a duplicate or skipped chunk fails the require.
    override fun append(path: String, hash: String, offset: Long, bytes: ByteArray, size: Long) {
        guard()
        requirePublication()
        BackgroundWorkPriority.checkpoint(bytes.size)
        file(path)
        require(
            bytes.size <= 524_288 && offset >= 0L &&
                size >= 0L && offset <= size &&
                bytes.size <= size - offset
        )
        val stagedPath = relative(staging(path, hash))
        // At least 1 MiB beyond the chunk itself must remain free.
        require(root.usableSpace > bytes.size + 1024 * 1024) { "Not enough storage" }
        access.opened(stagedPath, true) { descriptor ->
            require(ConfinedFileNative.size(descriptor) == offset)
            ConfinedFileNative.write(descriptor, offset, bytes)
            // Data is forced to disk only at checkpoints chosen by SyncFileChunks, not after every
            // chunk.
            if (SyncFileChunks.needsDiskCheckpoint(offset, bytes.size, size)) {
                ConfinedFileNative.sync(descriptor)
            }
        }
        SyncDiagnostics.bytes(path, offset + bytes.size, size, root.usableSpace)
    }

    // Returns up to chunkBytes starting at offset: fewer near the end, and an empty array when
    // offset equals the file size.
    override fun read(path: String, offset: Long, chunkBytes: Int): ByteArray {
        guard()
        BackgroundWorkPriority.checkpoint(chunkBytes)
        require(chunkBytes in 1..524_288)
        file(path)
        return access.opened(path) { descriptor ->
            val total = ConfinedFileNative.size(descriptor)
            require(offset >= 0 && offset <= total)
            ConfinedFileNative.read(descriptor, offset, minOf(chunkBytes.toLong(), total - offset).toInt())
        }
    }

    // Removal needs atomic publishing. The source is hashed through an open descriptor first, so a
    // file changed since the preview is left alone.
    fun recycle(path: String, expected: String) {
        requirePublication(true)
        SyncDiagnostics.event("recycle.start", mapOf("path" to SyncDiagnostics.ref(path), "freeBytes" to root.usableSpace))
        guard()
        file(path)
        access.opened(path) { source ->
            if (digestDescriptor(source) != expected) {
                throw IllegalStateException("Destination changed; refresh the sync preview")
            }
            if (options.permanent) {
                access.remove(path)
            } else {
                val media = FileBrowser.media(context, File(root, path))
                // The mover first tries a direct move. Only if that fails does it create the
                // destination exclusively without following links, copy while hashing, and force
                // the copy to disk before deleting the original. The second callback records an
                // undo entry under the recycle key.
                val recycled = app.iso.gk.utils.recycleConfinedMedia(
                    context,
                    media,
                    "sync",
                    source,
                    { destination, replace ->
                        access.moveTo(path, destination) || Os.open(
                            destination.path,
                            OsConstants.O_CREAT or OsConstants.O_EXCL or
                                OsConstants.O_WRONLY or OsConstants.O_NOFOLLOW,
                            384
                        ).let { descriptor ->
                            FileOutputStream(descriptor).use { output ->
                                replace?.invoke(descriptor)
                                val channel = output.channel
                                val size = ConfinedFileNative.size(source)
                                val verifier = MessageDigest.getInstance("SHA-256")
                                var copied = 0L
                                while (copied < size) {
                                    guard()
                                    BackgroundWorkPriority.checkpoint(131_072)
                                    val chunk = ConfinedFileNative.read(
                                        source, copied, minOf(131_072L, size - copied).toInt()
                                    )
                                    if (chunk.isEmpty()) error("Check failed.")
                                    verifier.update(chunk)
                                    val buffer = ByteBuffer.wrap(chunk)
                                    while (buffer.hasRemaining()) channel.write(buffer)
                                    copied += chunk.size
                                }
                                val copiedHash = verifier.digest()
                                    .joinToString("") { digest -> "%02x".format(digest) }
                                check(copiedHash == expected) { "Recycle copy did not verify; original retained" }
                                channel.force(true)
                            }
                            // The source is rehashed after copying, so a change during the copy
                            // keeps the original in place.
                            if (digestDescriptor(source) != expected) {
                                throw IllegalStateException("Source changed while recycling; original retained")
                            }
                            access.remove(path)
                            true
                        }
                    },
                    { key ->
                        HistoryRecycleUndo.record(
                            context,
                            File(root, path).path,
                            expected,
                            key
                        )
                    }
                )
                // A false result stops the sync rather than continuing with the original still
                // present.
                check(recycled) { "Could not remove the original; sync stopped" }
            }
        }
        indexChanged(File(root, path).path)
    }

    // Removes path and then each parent that becomes empty, stopping at the first non-empty or
    // non-directory level, or at the sync root. For example, 'a/b/c' with all three empty returns
    // 3. Nothing happens unless empty-folder deletion is on, subfolders are included and the
    // directory passes includesDirectory.
    fun cleanupEmptyBatch(path: String): Int {
        if (!options.deleteEmpty || options.excludeSubfolders || path.isEmpty()) return 0
        require(SyncPlan.validPath(path)) { "Invalid Sync folder batch" }
        if (!options.includesDirectory(path)) return 0
        var batch = path
        var removed = 0
        while (batch.isNotEmpty()) {
            guard()
            requirePublication(true)
            val directory = file(batch)
            val current = access.stat(batch)
            if (current?.get(0) != 2L || access.list(batch).isNotEmpty()) break
            if (options.permanent) {
                CreatedAlbums.withDirectoryCleanup(context, listOf(directory.path)) {
                    access.remove(batch, true)
                    AlbumFavorites.set(context, listOf(directory.path), false)
                    SettingsSharedPrefs.unpinAlbumKeys(setOf(directory.path), context)
                }
            } else {
                val album = Album(
                    directory.name,
                    directory.path.hashCode().toLong(),
                    emptyList(),
                    directory.path
                )
                val id = RecycleAlbums.create(context, album, "sync")
                RecycleAlbums.finish(context, id, album, true) {
                    access.remove(batch, true)
                    true
                }
                // If the directory survives recycling, it must have gained entries meanwhile.
                // Cleanup then stops with the count so far, and a still-empty survivor is an
                // error.
                if (access.stat(batch) != null) {
                    check(access.list(batch).isNotEmpty()) { "Could not recycle empty sync folder" }
                    return removed
                }
            }
            SyncDiagnostics.event(
                "directory.removed",
                mapOf("path" to SyncDiagnostics.ref(directory.path), "permanent" to options.permanent)
            )
            indexChanged(directory.path)
            removed++
            batch = batch.substringBeforeLast('/', "")
        }
        return removed
    }
    // Verifies the staged copy fully, checks that the destination still matches the manifest,
    // recycles the old version when replacing, then publishes by atomic move or by receipt-guarded
    // copy. Replacing requires atomic publishing, so the copy path only ever creates new files.
    fun commit(path: String, hash: String, size: Long, old: String?) {
        SyncDiagnostics.event("verify.start", mapOf("path" to SyncDiagnostics.ref(path), "size" to size, "freeBytes" to root.usableSpace))
        guard()
        requirePublication(old != null)
        val stagedPath = relative(staging(path, hash))
        val verified = access.stat(stagedPath) != null &&
            (access.opened(stagedPath, true) { descriptor ->
                ConfinedFileNative.sync(descriptor)
                ConfinedFileNative.size(descriptor) == size && digestDescriptor(descriptor) == hash
            })
        if (!verified) {
            // A failed verification deletes the staged file, so the next offset call returns 0.
            if (access.stat(stagedPath) != null) access.remove(stagedPath)
            throw IllegalStateException("Transfer verification failed; retry starts this file again")
        }
        expected(path, old, true)
        val target = file(path)
        old?.let { recycle(path, it) }
        if (atomicPublication == true) {
            access.move(stagedPath, path)
        } else {
            publishNewByCopy(stagedPath, path, hash, size)
        }
        SyncDiagnostics.event("verify.committed", mapOf("path" to SyncDiagnostics.ref(path), "size" to size, "freeBytes" to root.usableSpace))
        // Marking lets markEntry report the committed file without rehashing until the next scan
        // clears marks.
        rememberMark(path, hash)
        indexChanged(target.path)
    }
    private fun indexChanged(path: String) {
        // Index updates are queued only when ToolSyncData does not identify this root.
        if (ToolSyncData.identify(context, root.path) == null) {
            SyncIndexUpdates.changed(context, path)
        }
    }
    fun flushIndexing() {
        SyncIndexUpdates.flush()
    }
    override fun close() = access.close()

    // Copies a file inside the same root through the same offset, append and commit steps used for
    // staged data, so it resumes, verifies and publishes the same way. The source hash is checked
    // first, and each read chunk is bounded by 64 KiB and the remaining size.
    fun copy(source: String, target: String, hash: String, size: Long, old: String?) {
        check(hash(file(source)) == hash) { "Source changed" }
        var offset = offset(target, hash, size)
        require(size >= 0L && offset in 0L..size) { "Invalid Sync resume offset" }
        while (offset < size) {
            guard()
            val bytes = read(source, offset)
            if (bytes.isEmpty()) throw IllegalStateException("Source changed or stopped sending before the file was complete")
            require(
                bytes.size <= 65_536 &&
                    (bytes.size.toLong() <= size - offset)
            ) { "Sync chunk exceeds the agreed file size or chunk limit" }
            append(target, hash, offset, bytes, size)
            offset += bytes.size
        }
        // A zero-byte file never gets an append, so its staged file is created here before commit
        // looks for it.
        if (size == 0L) touchEmpty(target, hash)
        commit(target, hash, size, old)
    }
    // Commits a file whose bytes were already staged through append; action.expected is the hash
    // the destination must still have, or null when it must be absent.
    override fun publish(action: SyncPlan.Action) {
        if (action.size == 0L) touchEmpty(action.target, action.hash)
        commit(action.target, action.hash, action.size, action.expected)
    }
    override fun copyConflict(action: SyncPlan.Action) {
        copy(action.source, action.target, action.hash, action.size, null)
    }
    // action.hash serves as the content the source must still have before it is recycled.
    override fun recycleAction(action: SyncPlan.Action) {
        recycle(action.source, action.hash)
    }

    // Opens the staged file the same way append does and syncs it, leaving an empty staged file
    // that commit can stat and hash.
    fun touchEmpty(path: String, hash: String) = access.opened(
        relative(staging(path, hash)), true
    ) { descriptor ->
        ConfinedFileNative.sync(descriptor)
    }
}
