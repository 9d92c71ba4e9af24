/*
 * Restores a recycled empty folder by building it in a staging directory, publishing it into the
 * destination's parent, and then finishing metadata and Recycle Bin bookkeeping, with a JSON
 * receipt on disk recording each step. prepare, publish, complete and release run in that order
 * through a Ticket that holds pinned directory descriptors and a lease from BackupReadOnly, and
 * restore chains them. Each step takes the shared lock. The active set marks receipts that an
 * in-flight ticket still owns, so review, keepCurrentSettings and recover leave them alone.
 * Receipts left behind are finished by recover or, when metadata was interrupted, by review
 * followed by keepCurrentSettings.
 */
package app.iso.gk.utils

import android.content.Context
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.iso.gk.sync.ConfinedFileNative
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.UUID
import org.json.JSONObject

object EmptyFolderRestoreRecovery {
    private val lock = Any()
    /**
     * Holds the paths of receipts whose ticket has not yet been released, and is only read or
     * changed under lock.
     */
    private val active = mutableSetOf<String>()
    /**
     * receiptName is a bare file name inside the receipt directory, and snapshot is the exact
     * receipt text read during review, which is compared again before any change.
     */
    data class Review(val receiptName: String, val snapshot: String, val path: String)

    private fun directory(c: Context) = File(c.filesDir, "empty-folder-restore")

    /**
     * A null listing also counts as pending: when listFiles returns null, null != false is true.
     */
    fun pending(c: Context): Boolean {
        val dir = directory(c)
        return dir.exists() && dir.listFiles()?.isNotEmpty() != false
    }
    /**
     * Carries one restore from prepare to release. release closes the three descriptors and the
     * lease, and value is the receipt as first written.
     */
    data class Ticket(
        val file: File,
        val value: JSONObject,
        val stageParent: ParcelFileDescriptor,
        val owned: ParcelFileDescriptor,
        val targetParent: ParcelFileDescriptor,
        val lease: Closeable
    )

    /**
     * Names a directory by device and inode, so device 2049 and inode 17 give "2049:17". A
     * non-directory fails the check with IllegalStateException.
     */
    private fun identity(fd: ParcelFileDescriptor): String {
        val stat = Os.fstat(fd.fileDescriptor)
        check(OsConstants.S_ISDIR(stat.st_mode))
        return "${stat.st_dev}:${stat.st_ino}"
    }

    /**
     * adoptFd takes ownership of the native descriptor, so closing the returned object closes it.
     */
    private fun pin(path: File): ParcelFileDescriptor =
        ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(path.path))

    private fun write(file: File, value: JSONObject) =
        RecoveryRecordStorage.write(file, value.toString().toByteArray(Charsets.UTF_8))

    private fun clear(file: File) = RecoveryRecordStorage.clear(file)

    internal fun review(c: Context, id: String): Review? = synchronized(lock) {
        // Backup and temporary copies (.bak, .new) are folded onto their base receipt name, so
        // each receipt is read once. A record that cannot be read or parsed makes the whole call
        // throw.
        val parsed = RecoveryRecordStorage.records(directory(c))
            .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
            .distinctBy { it.path }
            .filter { it.extension == "json" && it.path !in active }
            .map { it to String(AtomicFile(it).readFully(), Charsets.UTF_8) }
            .filter { JSONObject(it.second).optString("id") == id }
        // No matching record means there is nothing to review. Two records for the same id are
        // refused rather than picking one.
        if (parsed.isEmpty()) return null
        if (parsed.size != 1) error("More than one restore record needs review; no changes made")
        val (file, text) = parsed.single()
        val value = JSONObject(text)
        if (value.getInt("version") != 1 || !value.optBoolean("confirmed")) {
            error("Folder publication is unconfirmed; recovery record kept")
        }
        // Once metadata is done only bookkeeping remains, and recover can finish that without a
        // user decision.
        if (value.optBoolean("metadataDone")) return null
        checkTarget(value)
        return Review(file.name, text, value.getString("path"))
    }

    /**
     * Records the user's choice to keep the current favorite and pin settings for an interrupted
     * restore, then lets repair finish the bookkeeping.
     */
    internal fun keepCurrentSettings(c: Context, review: Review) = synchronized(lock) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            // Only a plain name ending in .json is accepted, so the receipt cannot point outside
            // the receipt directory.
            require(
                review.receiptName == File(review.receiptName).name &&
                    review.receiptName.endsWith(".json")
            )
            val file = File(directory(c), review.receiptName)
            check(file.path !in active)
            val current = String(AtomicFile(file).readFully(), Charsets.UTF_8)
            // The receipt must match the reviewed text exactly, so any change in between forces a
            // new review.
            if (current != review.snapshot) error(
                "Restore changed while review was open; review it again"
            )
            val value = JSONObject(current)
            check(
                value.getInt("version") == 1 &&
                    value.optBoolean("confirmed") &&
                    !value.optBoolean("metadataDone")
            )
            checkTarget(value)
            val recycleNow = c.getSharedPreferences(
                "recycled_albums", Context.MODE_PRIVATE
            ).getString(value.getString("id"), null)
            if (recycleNow != null && recycleNow != value.getString("original")) {
                error("Recycle entry changed; recovery record kept")
            }
            // Writing metadataDone before repair makes repair skip its metadata block and go
            // straight to bookkeeping.
            value.put("metadataResolution", "user-kept-current").put("metadataDone", true)
            write(file, value)
            repair(c, file, value)
        }
    }

    /**
     * Returns a Ticket that owns the lease and the pinned descriptors. On any failure, everything
     * opened so far and the lease are closed and the exception is rethrown.
     */
    internal fun prepare(c: Context, id: String): Ticket = synchronized(lock) {
        BackupReadOnly.requireWritable()
        val lease = BackupReadOnly.beginRecycleMove()
        val opened = ArrayList<ParcelFileDescriptor>()
        try {
            val original = checkNotNull(
                c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
                    .getString(id, null)
            )
            val dto = JSONObject(original)
            check(dto.optBoolean("empty"))
            val destination = File(dto.getString("path"))
            val parent = checkNotNull(destination.parentFile)
            if (!parent.isDirectory) error(
                "Restore the parent folder first. The Recycle Bin entry was kept."
            )
            // NOFOLLOW_LINKS makes even a dangling symbolic link count as occupying the
            // destination.
            if (Files.exists(destination.toPath(), LinkOption.NOFOLLOW_LINKS)) error(
                "A folder or file already occupies this location. The Recycle Bin entry was kept."
            )
            val parentFd = pin(parent).also { opened += it }
            val parentDevice = Os.fstat(parentFd.fileDescriptor).st_dev
            val candidates = listOf(c.filesDir) +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    c.getExternalFilesDirs(null).filterNotNull()
                } else emptyList()
            // Staging must sit on the same device as the destination parent. filesDir is tried
            // first, then external files directories on Android R and later.
            var stagingParent = candidates.firstOrNull { candidate ->
                candidate.isDirectory &&
                    runCatching { Os.stat(candidate.path).st_dev == parentDevice }.getOrDefault(false)
            }
            // With no candidate on that device, a uniquely named hidden sibling inside the
            // destination parent is used instead.
            if (stagingParent == null) {
                val sibling = File(parent, ".empty-stage-${UUID.randomUUID()}")
                stagingParent = if (runCatching { sibling.mkdir() }.getOrDefault(false)) sibling
                else error(
                    "Safe restore staging is unavailable on this storage. The Recycle Bin entry was kept."
                )
            }
            // Staging outside a fallback sibling happens in a dedicated subdirectory.
            val owned = stagingParent.name.startsWith(".empty-stage-")
            // owned is true only for the sibling created above. Any other candidate gets a reused
            // empty-restore-staging subdirectory.
            if (!owned) {
                stagingParent = File(stagingParent, "empty-restore-staging").apply {
                    check(isDirectory || mkdir())
                }
            }
            val stageHandle = pin(stagingParent).also { opened += it }
            val stage = File(stagingParent, UUID.randomUUID().toString())
            check(stage.mkdir())
            val stageFd = pin(stage).also { opened += it }
            // The receipt is written with confirmed false before anything is published, so an
            // interruption after publication leaves a record that recover refuses to replay.
            val receiptValue = JSONObject()
                .put("version", 1)
                .put("id", id)
                .put("original", original)
                .put("path", destination.path)
                .put("stage", stage.path)
                .put("identity", identity(stageFd))
                .put("confirmed", false)
                .put("fallbackStaging", owned)
            val receipt = File(directory(c), "${UUID.randomUUID()}.json")
            write(receipt, receiptValue)
            // Marking the receipt active keeps recover and review away from it until release.
            active += receipt.path
            return Ticket(receipt, receiptValue, stageHandle, stageFd, parentFd, lease)
        } catch (e: Throwable) {
            // Reverse order closes the stage before its parents. Close errors are swallowed so the
            // original exception surfaces.
            opened.asReversed().forEach { runCatching { it.close() } }
            lease.close()
            throw e
        }
    }

    /**
     * Passes pinned directory handles plus leaf names, so the operation works against the pinned
     * parents rather than reopening full paths.
     */
    internal fun publish(ticket: Ticket) = synchronized(lock) {
        check(ticket.file.path in active)
        ConfinedFileNative.publishDirectory(
            ticket.stageParent.fd,
            File(ticket.value.getString("stage")).name,
            ticket.owned.fd,
            ticket.targetParent.fd,
            File(ticket.value.getString("path")).name
        )
    }

    internal fun complete(c: Context, ticket: Ticket) = synchronized(lock) {
        check(ticket.file.path in active)
        // The stage descriptor must still be the directory recorded at prepare, and checkTarget
        // must find that same directory at the destination path.
        check(identity(ticket.owned) == ticket.value.getString("identity"))
        checkTarget(ticket.value)
        // The receipt is re-read from disk before being confirmed, and repair then applies
        // metadata exactly once.
        val value = JSONObject(String(AtomicFile(ticket.file).readFully(), Charsets.UTF_8))
            .put("confirmed", true)
        write(ticket.file, value)
        repair(c, ticket.file, value, applyMetadata = true)
        // Only the fallback staging directory is removed here, and only if it is empty.
        if (ticket.value.optBoolean("fallbackStaging")) {
            File(ticket.value.getString("stage")).parentFile?.delete()
        }
    }

    /**
     * Runs on every path out of restore. The nested finally blocks close each descriptor even if
     * an earlier close throws, and the lease is closed last.
     */
    internal fun release(t: Ticket) = synchronized(lock) {
        active -= t.file.path
        try { t.owned.close() } finally {
            try { t.stageParent.close() } finally {
                try { t.targetParent.close() } finally {
                    if (t.value.optBoolean("fallbackStaging")) {
                        // The fallback sibling is removed together with its contents here.
                        // complete tries to remove it earlier only when it is empty.
                        File(t.value.getString("stage")).parentFile?.deleteRecursively()
                    }
                    t.lease.close()
                }
            }
        }
    }

    // Returns true on success; any failure is reported as RecycleOperationPendingException.
    fun restore(c: Context, id: String): Boolean {
        // Failures before publication keep the Recycle Bin entry, and prepare's message is passed
        // on when it has one.
        val ticket = try { prepare(c, id) } catch (e: Exception) {
            throw RecycleOperationPendingException(
                e.message ?: "Folder restore needs review; Recycle Bin entry kept", e
            )
        }
        // After prepare succeeds, the receipt stays on disk whenever publish or complete throws,
        // so recover or review can handle it.
        try {
            publish(ticket)
            complete(c, ticket)
            return true
        } catch (e: Exception) {
            throw RecycleOperationPendingException("Folder restore needs recovery. Files and the recovery record were kept.", e)
        } finally {
            release(ticket)
        }
    }

    /**
     * Fails if the path no longer opens as a directory, or opens a different device and inode than
     * the receipt recorded.
     */
    private fun checkTarget(value: JSONObject) = pin(File(value.getString("path"))).use {
        if (identity(it) != value.getString("identity")) {
            error("Restored folder was replaced or moved; recovery retained")
        }
    }

    /**
     * Finishes a receipt: checks the folder and the Recycle Bin entry, applies metadata once when
     * allowed, removes the entry and clears the receipt.
     */
    private fun repair(c: Context, file: File, value: JSONObject, applyMetadata: Boolean = false) {
        checkTarget(value)
        val prefs = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
        // A missing entry is accepted, so a run that committed bookkeeping but did not clear the
        // receipt can be repeated.
        val current = prefs.getString(value.getString("id"), null)
        if (current != null && current != value.getString("original")) {
            error("Recycle Bin entry changed; recovery retained")
        }
        val original = JSONObject(value.getString("original"))
        val destination = value.getString("path")
        if (!value.optBoolean("metadataDone")) {
            // Calls from recover and keepCurrentSettings pass applyMetadata false, so unfinished
            // metadata raises an error and goes to review instead of being applied.
            if (!applyMetadata || value.optBoolean("metadataStarted")) error(
                "Folder metadata outcome is uncertain; newer settings and recovery record were kept"
            )
            // Mark metadata as started first, so an interrupted attempt is never repeated.
            value.put("metadataStarted", true)
            write(file, value)
            // A favorite folder is only favorited. pinned is applied only when favorite is false.
            if (original.optBoolean("favorite")) {
                AlbumFavorites.set(c, listOf(destination), true)
            }
            if (!original.optBoolean("favorite") && original.optBoolean("pinned")) {
                SettingsSharedPrefs.pinAlbumKeys(setOf(destination), c)
            }
            // A document id from FolderRenamePaths lets the folder be remembered as a created
            // album under the external storage provider.
            val documentId = FolderRenamePaths.documentId(destination)
            if (documentId != null) {
                val uri = DocumentsContract.buildDocumentUri(
                    "com.android.externalstorage.documents", documentId
                )
                CreatedAlbums.remember(c, uri, original.getString("name"), destination)
            }
            // The target is checked again after the metadata calls, before they are recorded as
            // done.
            checkTarget(value)
            value.put("metadataDone", true)
            write(file, value)
        }
        // Bookkeeping is the final step; the record is cleared only after it commits.
        checkTarget(value)
        // commit runs synchronously and its result is checked. A new recovery_generation value is
        // stored in the same edit as the removal.
        if (!prefs.edit()
                .remove(value.getString("id"))
                .putString("recovery_generation", UUID.randomUUID().toString())
                .commit()
        ) {
            error("Folder restored; bookkeeping needs recovery")
        }
        clear(file)
    }

    /**
     * Tries every receipt not owned by a ticket, keeps going past failures, then reports them
     * together.
     */
    fun recover(c: Context) = synchronized(lock) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            val failures = RecoveryRecordStorage.records(directory(c))
                .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
                .distinctBy { it.path }
                .filter { it.extension == "json" && it.path !in active }
                .mapNotNull { f ->
                    try {
                        val value = JSONObject(String(AtomicFile(f).readFully(), Charsets.UTF_8))
                        check(value.getInt("version") == 1)
                        // An unconfirmed receipt is never replayed. getBoolean throws when
                        // confirmed is absent, which also counts as a failure.
                        if (value.getBoolean("confirmed")) repair(c, f, value)
                        else error("Folder publication outcome uncertain; retained without repeating restore")
                        null
                    } catch (e: Exception) {
                        e
                    }
                }
            // For example, three receipts with two failing produce "2 empty-folder restore
            // operation(s) need review…" with the first failure as the cause.
            if (failures.isNotEmpty()) throw IOException(
                "${failures.size} empty-folder restore operation(s) need review; no directory creation replayed",
                failures.first()
            )
        }
    }
}
