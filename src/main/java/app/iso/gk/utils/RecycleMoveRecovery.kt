/*
 * Journals a move of a media item into the recycle area so that its metadata bookkeeping can be
 * completed or replayed after an interruption. prepare writes a JSON record under a BackupReadOnly
 * lease and returns a Ticket. The caller may bindCopy a descriptor of the written copy. finish
 * then confirms by identity that the destination path still holds that object and runs repair,
 * which writes the preferences and deletes the record. release must follow to close the handles
 * and the lease. recover replays records that no live ticket owns, and requireSettled refuses a
 * destination whose record remains; all public entry points serialize on one lock.
 */
package app.iso.gk.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.AtomicFile
import app.iso.gk.model.MediaItemObj
import app.iso.gk.sync.ConfinedFileAccess
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.LinkedHashSet
import java.util.UUID
import org.json.JSONObject

object RecycleMoveRecovery {
    private val lock = Any()
    /**
     * Receipt paths owned by tickets still in memory; recover skips these so it never replays a
     * move that is still running.
     */
    private val active = LinkedHashSet<String>()

    private fun directory(context: Context) = File(context.filesDir, "recycle-move-recovery")
    private fun records(context: Context): Array<File> = RecoveryRecordStorage.records(directory(context))
    /**
     * receipt is the record file and value its content as written by prepare; lease stays open
     * until release, and copyHandle can be set only once, by bindCopy.
     */
    data class Ticket(
        val receipt: File,
        val value: JSONObject,
        val lease: Closeable,
        val sourceHandle: ParcelFileDescriptor?,
        var copyHandle: ParcelFileDescriptor? = null,
    )

    private fun identity(file: File): String =
        identity(Os.lstat(file.path))

    // Identity of a regular file: device, inode, size and modification time.
    private fun identity(info: StructStat): String {
        if (!OsConstants.S_ISREG(info.st_mode)) error("Recycle destination is not a regular file; recovery retained")
        // For example, device 64, inode 1234, size 500 and mtime 99 give "64:1234:500:99", so a
        // different file at the same path almost always compares unequal.
        return "${info.st_dev}:${info.st_ino}:${info.st_size}:${info.st_mtime}"
    }

    private fun write(file: File, value: JSONObject) {
        RecoveryRecordStorage.write(file, value.toString().toByteArray(Charsets.UTF_8))
    }

    private fun clear(file: File) { RecoveryRecordStorage.clear(file) }

    // An unreadable directory listing counts as pending.
    fun pending(c: Context): Boolean = directory(c).let { it.exists() && it.listFiles()?.isEmpty() != true }

    fun prepare(
        c: Context,
        item: MediaItemObj,
        destination: File,
        state: JSONObject,
        group: String?,
        confined: Boolean,
        sourceFd: Int? = null,
    ): Ticket = synchronized(lock) {
        BackupReadOnly.requireWritable()
        val lease = BackupReadOnly.beginRecycleMove()
        val file = File(directory(c), "${UUID.randomUUID()}.json")
        var pinned: ParcelFileDescriptor? = null
        try {
            // A move onto an existing path is refused before any record is written.
            if (destination.exists()) error("Recycle destination already exists")
            val source = File(checkNotNull(item.folderPath), checkNotNull(item.nameRaw))
            // A caller-supplied fd takes priority; a confined move without one pins nothing, which
            // leaves sourceIdentity null and makes finish depend on bindCopy.
            pinned = when {
                sourceFd != null -> ParcelFileDescriptor.fromFd(sourceFd)
                !confined -> pinRecoveryFile(source)
                else -> null
            }
            val value = JSONObject()
                .put("version", 1)
                .put("source", source.path)
                .put("destination", destination.path)
                .put("sourceIdentity", pinned?.fileDescriptor?.let { identity(Os.fstat(it)) } ?: JSONObject.NULL)
                .put("destinationIdentity", JSONObject.NULL)
                .put("state", state)
                .put("group", group ?: JSONObject.NULL)
                .put(
                    "groupData",
                    group?.let { c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE).getString(it, null) } ?: JSONObject.NULL,
                )
                .put("id", item.id)
                .put("uri", item.uri?.toString() ?: JSONObject.NULL)
                .put("mediaType", item.mediaType)
                .put("mimeType", item.mimeType ?: JSONObject.NULL)
                .put("size", item.size)
            write(file, value)
            active.add(file.path)
            Ticket(file, value, lease, pinned)
        } catch (throwable: Throwable) {
            // On any failure the record and pinned handle are discarded and the lease closed, so a
            // failed prepare leaves nothing pending.
            AtomicFile(file).delete()
            pinned?.close(); lease.close(); throw throwable
        }
    }

    fun bindCopy(ticket: Ticket, descriptor: FileDescriptor) {
        synchronized(lock) {
            check(ticket.receipt.path in active && ticket.copyHandle == null)
            ticket.copyHandle = ParcelFileDescriptor.dup(descriptor)
        }
    }

    fun finish(c: Context, ticket: Ticket) = synchronized(lock) {
        check(ticket.receipt.path in active)
        // Works on a copy so ticket.value keeps the prepare-time content.
        val value = JSONObject(ticket.value.toString())
        // The bound copy is preferred, since after a copy-based move it is the object that should
        // sit at the destination.
        val written = checkNotNull(ticket.copyHandle ?: ticket.sourceHandle) { "Moved object ownership is unconfirmed; recovery retained" }
        val source = Os.fstat(written.fileDescriptor)
        val sourceIdentity = identity(source)
        if (identity(File(value.getString("destination"))) != sourceIdentity) error("Recycle destination was replaced; recovery retained")
        value.put("destinationIdentity", sourceIdentity)
        // The stamped identity is stored before repair, so if repair fails, recover can skip the
        // outcome checks and go straight to repair.
        write(ticket.receipt, value)
        repair(c, ticket.receipt, value)
    }

    fun release(ticket: Ticket) = synchronized(lock) {
        // Removed even when finish failed, which hands any remaining record to the next recover.
        active.remove(ticket.receipt.path)
        try {
            ticket.copyHandle?.close()
            ticket.sourceHandle?.close()
        } finally { ticket.lease.close() }
    }

    fun recover(c: Context) = synchronized(lock) {
        BackupReadOnly.requireWritable()
        BackupReadOnly.beginRecycleMove().use {
            val failures = ArrayList<Exception>()
            // Storage may leave ".bak" or ".new" variants; both "a.json.new" and "a.json" collapse
            // to "a.json", so each record is handled once.
            for (file in records(c).map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }.distinctBy { it.path }
                    .filter { it.extension == "json" && it.path !in active }) {
                try {
                    val value = JSONObject(AtomicFile(file).readFully().toString(Charsets.UTF_8))
                    if (value.getInt("version") != 1) error("Unknown recycle recovery version")
                    val source = File(value.getString("source"))
                    val destination = File(value.getString("destination"))
                    // Without a stamped identity, the outcome is inferred from the file system and
                    // the pinned source identity.
                    if (value.isNull("destinationIdentity")) {
                        // org.json returns the text "null" for a JSON null, so that value is
                        // treated as missing.
                        val sourceIdentity = value.optString("sourceIdentity").takeIf { it != "null" && it.isNotEmpty() }
                        when {
                            // The source is intact and the destination is absent, so the move
                            // never happened and only the record is dropped.
                            sourceIdentity != null && source.exists() && !destination.exists() && identity(source) == sourceIdentity -> {
                                clear(file)
                                continue
                            }
                            // The source is gone and the destination holds the pinned object, so
                            // the move completed; the identity is stamped before replay.
                            sourceIdentity != null && !source.exists() && destination.exists() && identity(destination) == sourceIdentity -> {
                                value.put("destinationIdentity", sourceIdentity)
                                write(file, value)
                            }
                            else -> error("Recycle move outcome needs review; files and recovery record retained")
                        }
                    }
                    repair(c, file, value)
                } catch (exception: Exception) { failures.add(exception) }
            }
            if (failures.isNotEmpty()) throw IOException("${failures.size} recycle operation(s) need recovery; files retained", failures.first())
        }
    }

    fun requireSettled(c: Context, destination: String): Unit = synchronized(lock) {
        if (!pending(c)) return
        // Recovery errors are ignored here; only the remaining records decide the outcome.
        runCatching { recover(c) }
        // Any record still naming this destination, including one owned by a live ticket, blocks
        // the caller.
        val pending = records(c).map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }.distinctBy { it.path }.any {
            it.extension == "json" && JSONObject(AtomicFile(it).readFully().toString(Charsets.UTF_8)).getString("destination") == destination
        }
        if (pending) error("This recycled file still needs metadata recovery; its file and original location record are retained")
    }

    private fun repair(context: Context, file: File, value: JSONObject) {
        val source = File(value.getString("source"))
        val destination = File(value.getString("destination"))
        // Repair always checks the stamped identity first, so a swapped destination leaves the
        // record in place.
        if (identity(destination) != value.getString("destinationIdentity")) error("Recycle destination changed; recovery retained")
        val item = MediaItemObj(value.getLong("id"), value.takeUnless { it.isNull("uri") }?.getString("uri")?.let { Uri.parse(it) },
            source.name, source.parentFile?.name, source.parent, value.getLong("size"), value.getInt("mediaType"),
            value.takeUnless { it.isNull("mimeType") }?.getString("mimeType"))
        // The origin mapping is committed together with a fresh recovery_generation, and a failed
        // commit aborts before later steps run.
        check(
            RecycleRecordRevision.written(
                context.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).edit().putString(destination.path, source.path),
                destination.path,
            )
                .putString("recovery_generation", UUID.randomUUID().toString())
                .commit()
        ) { "Recycle origin needs recovery" }
        RecycleFileExtras.remember(context, destination)
        RecycleMediaState.recycled(context, item, destination.path, value.getJSONObject("state"))
        if (!value.isNull("group")) {
            val key = value.getString("group")
            val albums = context.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
            // Saved album data is restored only when the key is absent, so an existing entry is
            // never overwritten.
            if (key !in albums && !value.isNull("groupData") && !albums.edit().putString(key, value.getString("groupData"))
                    .putString("recovery_generation", UUID.randomUUID().toString())
                    .commit()) error("Recycle album needs recovery")
            RecycleAlbums.record(context, destination.path, key)
        }
        // The record is deleted last, so any earlier failure leaves it for the next recover.
        clear(file)
    }
}

/**
 * Opens the file by name through ConfinedFileAccess on its parent and wraps the descriptor; the
 * access object is closed once the wrapper exists.
 */
fun pinRecoveryFile(file: File): ParcelFileDescriptor {
    val parent = checkNotNull(file.parentFile)
    return ConfinedFileAccess(parent).use { access ->
        access.opened(file.name) { fd -> ParcelFileDescriptor.fromFd(fd) }
    }
}
