/*
 * Keeps one crash-safe JSON receipt per restore or purge of a recycled media item, so an
 * interrupted exit from the recycle bin can later be confirmed, canceled or left for review.
 * prepare pins the source, snapshots related preferences and writes a PREPARED record whose path
 * joins the active set. The caller may bind a copy descriptor, then calls finish to check the
 * result on disk, mark the record VERIFIED and repair metadata, and always calls release
 * afterwards. recover walks records with no live ticket: it cancels those whose source is
 * untouched, confirms restores whose destination is the moved object, and repairs confirmed ones.
 * Every public entry point synchronizes on one lock.
 */
package app.iso.gk.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Pinned, per-operation recovery for recycle exits.  A provider purge is
 * recorded only after the source is verified to be gone.
 */
object RecycleExitRecovery {
    enum class Operation { RESTORE, PURGE }

    /**
     * Handles returned by prepare: lease is the guard from BackupReadOnly.beginRecycleMove,
     * sourceHandle keeps the exact source object open, and copyHandle is set at most once by
     * bindCopy; release closes all three.
     */
    data class Ticket(
        val file: File,
        val value: JSONObject,
        val lease: Closeable,
        val sourceHandle: ParcelFileDescriptor?,
        var copyHandle: ParcelFileDescriptor? = null,
    )
    private val lock = Any()
    /**
     * Record paths whose Ticket is still held; recover skips them and confirmProviderPurge refuses
     * to join them.
     */
    private val active = mutableSetOf<String>()
    private fun directory(c: Context) = File(c.filesDir, "recycle-exit-recovery")

    // Backup and in-progress siblings are folded onto the record path they belong to.
    private fun records(c: Context) = RecoveryRecordStorage.records(directory(c))
        .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
        .distinctBy { it.path }
        .filter { it.extension == "json" }

    /**
     * listFiles returning null compares as not false, so an unreadable directory also counts as
     * pending, as do leftover .bak or .new siblings.
     */
    fun pending(c: Context): Boolean = directory(c).let {
        it.exists() && it.listFiles()?.isNotEmpty() != false
    }

    /**
     * lstat does not follow links, so a symbolic link at the path fails the regular-file check
     * below instead of reporting its target.
     */
    private fun identity(file: File): String {
        val s = Os.lstat(file.path)
        return identity(s)
    }

    /**
     * Any replacement, resize or rewrite changes the string; for example st_dev 64, st_ino 12,
     * size 4096 and mtime 90 give "64:12:4096:90".
     */
    private fun identity(s: StructStat): String {
        if (!OsConstants.S_ISREG(s.st_mode)) {
            throw IllegalStateException("Recycle recovery file is not regular; retained")
        }
        return "${s.st_dev}:${s.st_ino}:${s.st_size}:${s.st_mtime}"
    }

    private fun write(file: File, value: JSONObject) =
        RecoveryRecordStorage.write(file, value.toString().toByteArray())

    private fun clear(file: File) = RecoveryRecordStorage.clear(file)
    /**
     * Missing uri and mime are stored as JSONObject.NULL so decode can tell them apart with
     * isNull.
     */
    private fun encode(m: MediaItemObj) = JSONObject()
        .put("id", m.id)
        .put("uri", m.uri?.toString() ?: JSONObject.NULL)
        .put("name", m.nameRaw)
        .put("folder", m.folderPath)
        .put("type", m.mediaType)
        .put("mime", m.mimeType ?: JSONObject.NULL)
        .put("size", m.size)
        .put("duration", m.duration)
        .put("added", m.dateAdded)
        .put("modified", m.dateModified)

    /**
     * Nullable fields are read back through isNull, matching how encode wrote them.
     */
    private fun decode(j: JSONObject) = MediaItemObj(
        id = j.getLong("id"),
        uri = j.takeUnless { j.isNull("uri") }?.getString("uri")?.let(Uri::parse),
        nameRaw = j.getString("name"),
        folderPath = j.getString("folder"),
        name = File(j.getString("folder")).name,
        mediaType = j.getInt("type"),
        mimeType = j.takeUnless { it.isNull("mime") }?.getString("mime"),
        size = j.getLong("size"),
        duration = j.getLong("duration"),
        dateAdded = j.getLong("added"),
        dateModified = j.getLong("modified"),
    )

    /**
     * Requires destination exactly for RESTORE, and alreadyPurged only with PURGE. Ownership of
     * the guard lease and pinned source passes to the returned Ticket, and the record is on disk
     * before the ticket exists.
     */
    fun prepare(
        c: Context,
        item: MediaItemObj,
        operation: Operation,
        destination: File? = null,
        alreadyPurged: Boolean = false,
    ): Ticket = synchronized(lock) {
        val original = File(
            checkNotNull(item.folderPath),
            checkNotNull(item.nameRaw),
        )
        // Throws while an older unresolved record still names this path, before any lease or file
        // is opened.
        requireSettled(c, original.path)
        val guard = BackupReadOnly.beginRecycleMove()
        val file = File(directory(c), "${UUID.randomUUID()}.json")
        var source: ParcelFileDescriptor? = null
        // Set only after the record is written and registered; until then the finally block closes
        // the guard and the source descriptor.
        var adopted = false
        try {
            // These checks sit inside the try, so a failed precondition still closes the guard.
            check((operation == Operation.RESTORE) == (destination != null))
            check(!alreadyPurged || operation == Operation.PURGE)
            if (destination != null && destination.exists()) throw IllegalStateException("Restore destination already exists")
            if (alreadyPurged && original.exists()) throw IllegalStateException("Deleted file is still present; recovery retained")

            // Pin exactly the source that will be copied or deleted.
            source = if (original.exists()) pinRecoveryFile(original) else null
            val group = RecycleAlbums.savedGroup(c, item)
            val state = RecycleMediaState.saved(c, item)
            // A provider-confirmed receipt starts VERIFIED with confirmed true, which keeps
            // validateOutcome's pairing rule. sourceIdentity comes from fstat on the pinned
            // descriptor, so it describes the exact opened object, or is null when no source
            // exists.
            val value = JSONObject()
                .put("version", 2).put("backend", if (alreadyPurged) "PROVIDER_CONFIRMED" else "LOCAL_FILE")
                .put("outcome", if (alreadyPurged) "VERIFIED" else "PREPARED")
                .put("operation", operation.name).put("item", encode(item)).put("source", original.path)
                .put("sourceIdentity", source?.let { identity(Os.fstat(it.fileDescriptor)) } ?: JSONObject.NULL)
                .put("destination", destination?.path ?: JSONObject.NULL).put("destinationIdentity", JSONObject.NULL)
                .put("confirmed", alreadyPurged).put("state", state ?: JSONObject.NULL)
                // Captured before any copy begins; recovery compares against this guard.
                .put("mediaGuard", RecycleMediaState.captureExit(c, item, state, destination))
                .put("group", group?.first ?: JSONObject.NULL).put("groupData", group?.second ?: JSONObject.NULL)
                .put("metadataSnapshot", metadataSnapshot(c, item, group?.first))
            // The record is written before the path becomes active; if the write throws, the catch
            // removes the partial file.
            write(file, value)
            active.add(file.path)
            adopted = true
            return Ticket(file, value, guard, source)
        } catch (e: Throwable) {
            // A provider deletion already happened, so its receipt is kept.
            if (!alreadyPurged) AtomicFile(file).delete(); throw e
        } finally {
            if (!adopted) source?.close(); if (!adopted) guard.close()
        }
    }

    /**
     * Records a provider deletion that already happened: writes the verified
     * purge receipt, then repairs metadata.  A retry with the same path and
     * media URI joins the existing receipt instead of creating a second one.
     */
    fun confirmProviderPurge(c: Context, item: MediaItemObj): Unit = synchronized(lock) {
        val original = File(checkNotNull(item.folderPath), checkNotNull(item.nameRaw))
        if (original.exists()) throw IllegalStateException("A file exists at the deleted path; recovery retained")
        // Every record is parsed, so one unreadable record makes this call throw.
        val matches = records(c).map { it to JSONObject(String(AtomicFile(it).readFully())) }
            .filter { it.second.getString("source") == original.path }
        if (matches.isNotEmpty()) {
            if (matches.size != 1) throw IllegalStateException("Multiple recycle receipts need review")
            val (file, value) = matches.single()
            // The existing receipt is joined only when no ticket holds it, it is a PURGE and its
            // stored URI equals the item's.
            if (file.path in active || value.getString("operation") != "PURGE" ||
                value.getJSONObject("item").optString("uri") != item.uri.toString()
            ) throw IllegalStateException("Recycle ownership needs review")
            // The guard stays open while the receipt is verified, rewritten and repaired;
            // verifyOutcome throws here for a CANCELED receipt.
            BackupReadOnly.beginRecycleMove().use {
                verifyOutcome(value)
                write(file, value)
                repair(c, file, value)
            }
            return@synchronized
        }
        // With no receipt yet, prepare writes a fresh VERIFIED one; finish then repairs metadata,
        // and release runs even if that fails.
        val ticket = prepare(
            c,
            item,
            Operation.PURGE,
            alreadyPurged = true,
        )
        try {
            finish(c, ticket)
        } finally {
            release(ticket)
        }
    }

    fun bindCopy(ticket: Ticket, fd: FileDescriptor) {
        synchronized(lock) {
            check(active.contains(ticket.file.path) && ticket.copyHandle == null)
            // dup gives the ticket its own descriptor, so the caller may close fd; release closes
            // the duplicate.
            ticket.copyHandle = ParcelFileDescriptor.dup(fd)
        }
    }

    /**
     * Works on a parsed copy so a failure leaves ticket.value unchanged. Before repair runs, the
     * record is rewritten as VERIFIED, so a crash during repair leaves a confirmed record that
     * recover repairs again.
     */
    fun finish(c: Context, ticket: Ticket): MediaItemObj? = synchronized(lock) {
        check(ticket.file.path in active)
        val value = JSONObject(ticket.value.toString())
        if (value.getString("operation") == "RESTORE") {
            // With no bound copy, the pinned source descriptor must itself now sit at the
            // destination, as after a same-filesystem rename, which keeps device, inode, size and
            // mtime.
            val copyHandle = ticket.copyHandle ?: ticket.sourceHandle
                ?: throw IllegalStateException("Restored object ownership is unconfirmed; recovery retained")
            val afterCopy = Os.fstat(copyHandle.fileDescriptor)
            // The destination must still be the object held by this descriptor.
            val actual = identity(afterCopy)
            if (identity(File(value.getString("destination"))) != actual) throw IllegalStateException("Restore destination was replaced; recovery retained")
            value.put("destinationIdentity", actual)
        } else if (File(value.getString("source")).exists()) {
            throw IllegalStateException("Deleted file is still present; recovery retained")
        }
        verifyOutcome(value)
        write(ticket.file, value)
        repair(c, ticket.file, value)
    }

    /**
     * The path leaves the active set first so a later recover can handle a record that finish did
     * not clear; the finally block closes the lease even if closing a handle throws.
     */
    fun release(ticket: Ticket): Unit = synchronized(lock) {
        active.remove(ticket.file.path)
        try {
            ticket.copyHandle?.close()
            ticket.sourceHandle?.close()
        } finally {
            ticket.lease.close()
        }
    }

    /**
     * Recovery failures are ignored here; what matters is whether any remaining record still names
     * this path as source or destination.
     */
    fun requireSettled(c: Context, path: String): Unit = synchronized(lock) {
        if (pending(c)) {
            runCatching { recover(c) }
            records(c).forEach {
                val value = JSONObject(String(AtomicFile(it).readFully()))
                if (value.getString("source") == path || value.optString("destination") == path) {
                    throw IllegalStateException("This file still needs recycle recovery; files and records retained")
                }
            }
        }
    }

    fun recover(c: Context): Unit = synchronized(lock) {
        BackupReadOnly.beginRecycleMove().use {
            val failures = mutableListOf<Exception>()
            // Each record fails independently; one IOException then reports the count and the
            // first cause, for example "2 recycle exit operation(s) need recovery".
            records(c).filter { it.path !in active }.forEach { file ->
                try {
                    val value = JSONObject(String(AtomicFile(file).readFully()))
                    validateOutcome(value)
                    // A canceled record is cleared only if the source is still the same object and
                    // no destination file exists; otherwise it is kept.
                    if (value.optString("outcome") == "CANCELED") {
                        checkUnchangedOriginal(value)
                        clear(file)
                        return@forEach
                    }
                    if (!value.getBoolean("confirmed")) {
                        val source = File(value.getString("source"))
                        val sourceIdentity = value.optString("sourceIdentity")
                            .takeUnless { it.isEmpty() || it == "null" }
                        val destination = value.takeUnless { it.isNull("destination") }
                            ?.getString("destination")?.let(::File)
                        // The source is unchanged and no destination exists, so nothing moved.
                        // Version 2 records are first rewritten as CANCELED, so if clearing fails
                        // the next pass takes the CANCELED branch.
                        if (sourceIdentity != null && source.exists() && identity(source) == sourceIdentity &&
                            destination?.exists() != true
                        ) {
                            if (value.getInt("version") == 2) {
                                value.put("outcome", "CANCELED")
                                write(file, value)
                            }
                            clear(file)
                            return@forEach
                        }
                        // Otherwise the move is confirmed only when the source is gone and the
                        // destination has the recorded source identity. An unconfirmed purge has
                        // no destination, so once its source is gone it always stops here and is
                        // retained.
                        if (destination == null || sourceIdentity == null || source.exists() ||
                            !destination.exists() || identity(destination) != sourceIdentity
                        ) {
                            throw IllegalStateException("Recycle exit outcome is uncertain; recovery retained without moving or deleting files")
                        }
                        verifyOutcome(value)
                        value.put("destinationIdentity", sourceIdentity)
                        write(file, value)
                    }
                    // Records confirmed earlier, by finish or a past pass, reach repair directly.
                    repair(c, file, value)
                } catch (e: Exception) {
                    failures.add((e))
                }
            }
            if (failures.isNotEmpty()) throw IOException(
                "${failures.size} recycle exit operation(s) need recovery",
                failures.first(),
            )
        }
    }

    /**
     * Version 1 records skip every check except the version. For version 2, confirmed must equal
     * outcome being VERIFIED, so PREPARED with confirmed true is rejected.
     */
    private fun validateOutcome(value: JSONObject) {
        val version = value.getInt("version")
        if (version != 1 && version != 2) throw IllegalStateException("Unknown recycle recovery version")
        if (version == 2) {
            if (value.getString("backend") !in setOf("LOCAL_FILE", "PROVIDER_CONFIRMED")) throw IllegalStateException("Unknown recycle recovery backend")
            val outcome = value.getString("outcome")
            if (outcome !in setOf("PREPARED", "VERIFIED", "CANCELED")) throw IllegalStateException("Unknown recycle recovery outcome")
            if (value.getBoolean("confirmed") != (outcome == "VERIFIED")) throw IllegalStateException("Inconsistent recycle recovery outcome")
            check(value.getString("backend") != "PROVIDER_CONFIRMED" || value.getString("operation") == "PURGE")
        }
    }

    /**
     * Changes value in place; each caller writes it afterwards.
     */
    private fun verifyOutcome(value: JSONObject) {
        // A canceled record must never be finalized.
        validateOutcome(value)
        if (value.optString("outcome") == "CANCELED") {
            throw IllegalStateException("Canceled recycle operation needs review")
        }
        value.put("confirmed", true)
        if (value.getInt("version") == 2) value.put("outcome", "VERIFIED")
    }

    private fun checkUnchangedOriginal(value: JSONObject) {
        val source = File(value.getString("source"))
        if (value.isNull("sourceIdentity") || !source.exists() ||
            identity(source) != value.getString("sourceIdentity") ||
            (!value.isNull("destination") && File(value.getString("destination")).exists())
        ) throw IllegalStateException("Canceled recycle outcome changed; files and recovery record retained")
    }

    /**
     * Waits 5 seconds for generic items and 30 for others; only non-generic items must come back
     * indexed with a URI. A MediaStore URI ending in 42 yields id 42; any other URI, including the
     * file URI fallback, goes through MediaIdentity.externalId.
     */
    private fun restoredItem(c: Context, item: MediaItemObj, destination: File): MediaItemObj {
        val latch = CountDownLatch(1)
        var scanned: Uri? = null
        MediaScannerConnection.scanFile(c, arrayOf(destination.path), null) { _, uri ->
            scanned = uri; latch.countDown()
        }
        val indexed = latch.await(
            if (RecycleFileExtras.generic(item)) 5L else 30L,
            TimeUnit.SECONDS,
        )
        if (!RecycleFileExtras.generic(item) && (!indexed || scanned == null)) {
            throw IllegalStateException("File restored; media indexing still needs recovery")
        }
        val uri = (scanned ?: Uri.fromFile(destination))
        val id = (uri.takeIf { it.authority == MediaStore.AUTHORITY }?.lastPathSegment?.toLongOrNull())
            ?: MediaIdentity.externalId(uri.toString())
        return item.copy(
            id = id,
            uri = uri,
            nameRaw = destination.name,
            name = destination.nameWithoutExtension,
            folderPath = destination.parent,
            folderName = destination.parentFile?.name,
        )
    }

    /**
     * Records, for four preference files, the current value of each identity key and its revision
     * key, storing JSONObject.NULL for absent keys.
     */
    private fun metadataSnapshot(
        c: Context,
        item: MediaItemObj,
        group: String?,
    ): JSONObject {
        val location = File(item.folderPath ?: "", item.nameRaw ?: "").absolutePath
        // distinct drops repeats when the URI string equals the location or the arrival identity.
        val identities = listOf(MediaArrivals.identity(item), item.uri.toString(), location).distinct()
        val recordKeys = mapOf(
            "recycle_origins" to identities,
            "recycle_media_state" to identities,
            "recycle_extra_files" to listOf(location),
            "recycled_albums" to identities.map { "member:$it" } + listOfNotNull(group),
        )
        return JSONObject().apply {
            for ((setName, keys) in recordKeys) {
                put(
                    setName,
                    JSONObject().apply {
                        val values = c.getSharedPreferences(
                            setName,
                            Context.MODE_PRIVATE,
                        ).all
                        for (recordKey in keys + keys.map { RecycleRecordRevision.key(it) }) {
                            put(recordKey, values[recordKey] ?: JSONObject.NULL)
                        }
                    },
                )
            }
        }
    }

    /**
     * A key now absent passes. A key that was absent at capture but now exists fails, as does a
     * changed value. Records with no snapshot are not checked.
     */
    private fun requireUnchangedMetadata(c: Context, value: JSONObject) {
        val snapshot = value.optJSONObject("metadataSnapshot") ?: return
        for (setName in snapshot.keys()) {
            val current = c.getSharedPreferences(
                setName,
                Context.MODE_PRIVATE,
            ).all
            val expected = snapshot.getJSONObject(setName)
            for (key in expected.keys()) {
                val now = current[key] ?: continue
                if (!expected.isNull(key) && now == expected.get(key)) continue
                throw IllegalStateException("Recycle metadata changed; newer records and recovery receipt retained")
            }
        }
    }

    /**
     * Repeats the metadata check between steps so a change made during repair stops cleanup before
     * anything newer is removed. Returns the restored item, or null for a purge.
     */
    private fun repair(c: Context, file: File, value: JSONObject): MediaItemObj? {
        validateOutcome(value)
        if (!value.getBoolean("confirmed")) throw IllegalStateException("Unverified recycle outcome cannot repair metadata")
        requireUnchangedMetadata(c, value)
        val item = decode(value.getJSONObject("item"))
        val originalItem = File(value.getString("source"))
        val restored = value.getString("operation") == "RESTORE"
        val observed = if (restored) {
            val destination = File(value.getString("destination"))
            if (identity(destination) != value.getString("destinationIdentity")) throw IllegalStateException("Restored file changed; recovery retained")
            restoredItem(c, item, destination)
        } else {
            null
        }
        // Another file now at the deleted path blocks metadata cleanup.
        if (!restored && originalItem.exists()) throw IllegalStateException("A file now exists at the deleted path; recovery retained")
        val state = value.takeUnless { it.isNull("state") }?.getJSONObject("state")
        val group = value.takeUnless { it.isNull("group") }?.getString("group")?.let {
            it to value.takeUnless { j -> j.isNull("groupData") }?.getString("groupData")
        }
        requireUnchangedMetadata(c, value)
        RecycleMediaState.recoverExit(c, item, observed, state, value.optJSONObject("mediaGuard"), file.nameWithoutExtension)
        requireUnchangedMetadata(c, value)
        RecycleAlbums.removed(c, item, restored, group)
        requireUnchangedMetadata(c, value)
        RecycleFileExtras.forget(c, originalItem)
        requireUnchangedMetadata(c, value)
        // The first apply is Kotlin's scope function on the editor, not SharedPreferences.apply.
        // The edit is saved with commit, and a failed commit throws before the record is cleared.
        c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).edit()
            .remove(item.uri.toString()).remove(originalItem.path).apply {
                RecycleRecordRevision.removed(this, item.uri.toString())
                RecycleRecordRevision.removed(this, originalItem.path)
            }.putString("recovery_generation", UUID.randomUUID().toString()).apply { if (!commit()) throw IllegalStateException("Recycle origin cleanup needs recovery") }
        // Cleared only after the origins commit succeeds, so a failure anywhere above leaves the
        // record for another pass.
        clear(file)
        MediaItemsCache.clear(c)
        return observed
    }
}
