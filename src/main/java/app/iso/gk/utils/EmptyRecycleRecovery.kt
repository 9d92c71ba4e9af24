/*
 * Keeps a crash-recovery journal for edits to folder records in the "recycled_albums" preferences,
 * where a recycle marks a record empty and a purge removes it. `prepare` writes a JSON ticket
 * under filesDir before anything changes, and `completeRecycle` or `purge` then hands it to
 * `repair`, which applies the preference edit and deletes the ticket. `recover` replays confirmed
 * tickets and discards unconfirmed ones only when the same directory is still in place. The shared
 * lock and `active` set keep `recover` away from tickets that a running operation still holds.
 * Every ticket must reach `release`, which closes its pinned descriptor and its `BackupReadOnly`
 * lease.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import android.util.AtomicFile
import app.iso.gk.sync.ConfinedFileNative
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

object EmptyRecycleRecovery {
    /**
     * `handle` is null for purge tickets, because nothing on disk is pinned in that mode.
     */
    data class Ticket(
        val file: File,
        val value: JSONObject,
        val handle: ParcelFileDescriptor?,
        val lease: Closeable
    )

    private val lock = Any()
    /**
     * Journal paths owned by in-flight operations; `recover` skips these.
     */
    private val active = mutableSetOf<String>()

    private fun directory(c: Context): File = File(c.filesDir, "empty-recycle-recovery")

    // An unreadable directory listing is treated as pending.
    fun pending(c: Context) = directory(c).let { it.exists() && it.listFiles()?.isNotEmpty() != false }

    /**
     * Builds a device:inode key such as "64768:1234", so a directory replaced at the same path
     * gives a different key.
     */
    private fun identity(stat: StructStat): String {
        check(OsConstants.S_ISDIR(stat.st_mode)) { "Empty folder ownership changed; recovery retained" }
        return "${stat.st_dev}:${stat.st_ino}"
    }

    private fun write(file: File, value: JSONObject) {
        RecoveryRecordStorage.write(file, value.toString().toByteArray())
    }

    private fun clear(file: File) {
        RecoveryRecordStorage.clear(file)
    }

    /**
     * Collapses storage variants onto one base name, so "x.json.new" and "x.json" are counted
     * once.
     */
    private fun records(c: Context): List<File> = RecoveryRecordStorage.records(directory(c))
        .map { File(it.path.removeSuffix(".bak").removeSuffix(".new")) }
        .distinctBy { it.path }
        .filter { it.extension == "json" }

    fun prepareRecycle(c: Context, id: String, path: String) = prepare(c, id, path, false)

    /**
     * A purge requires the record to be flagged empty already. A recycle pins the directory so
     * that its identity and link count can be checked later.
     */
    private fun prepare(c: Context, id: String, path: String, purge: Boolean) = synchronized(lock) {
        BackupReadOnly.requireWritable()
        val lease = BackupReadOnly.beginRecycleMove()
        val file = File(directory(c), UUID.randomUUID().toString() + ".json")
        var handle: ParcelFileDescriptor? = null
        try {
            val preferences = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
            val original = preferences.getString(id, null) ?: error("Empty folder record missing")
            val json = JSONObject(original)
            check(json.getString("path") == path)
            if (purge) {
                check(json.optBoolean("empty"))
            } else {
                // The open descriptor keeps the inode reachable after the directory is removed, so
                // `fstat` can still report its link count.
                handle = ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(path))
            }
            val ticket = JSONObject()
                .put("version", 1)
                .put("id", id)
                .put("path", path)
                .put("purge", purge)
                .put("original", original)
                .put("updated", JSONObject(original).put("empty", true).toString())
                .put("identity", handle?.let { identity(Os.fstat(it.fileDescriptor)) } ?: JSONObject.NULL)
                .put("confirmed", purge)
            write(file, ticket)
            active.add(file.path)
            Ticket(file, ticket, handle, lease)
        } catch (failure: Throwable) {
            // The ticket is not added to `active` on this path, so a journal that was already
            // written is left for `recover`.
            handle?.close()
            lease.close()
            throw failure
        }
    }

    fun completeRecycle(c: Context, ticket: Ticket) = synchronized(lock) {
        check(active.contains(ticket.file.path))
        val handle = requireNotNull(ticket.handle)
        // A link count of 0 on the pinned descriptor shows the directory was unlinked.
        check(Os.fstat(handle.fileDescriptor).st_nlink == 0L) {
            "Original empty folder was not removed; ownership review needed"
        }
        // Works on a copy so the caller's `ticket.value` stays unconfirmed.
        val value = JSONObject(ticket.value.toString()).put("confirmed", true)
        write(ticket.file, value)
        repair(c, ticket.file, value)
    }

    fun release(ticket: Ticket) = synchronized(lock) {
        active.remove(ticket.file.path)
        try {
            ticket.handle?.close()
        } finally {
            ticket.lease.close()
        }
    }

    /**
     * If `remove()` fails, the unconfirmed journal stays on disk. A later `recover` clears it only
     * when the directory is still there.
     */
    fun recycle(c: Context, id: String, path: String, remove: () -> Boolean): Boolean =
        CreatedAlbums.withDirectoryCleanup(c, listOf(path)) {
            val ticket = prepareRecycle(c, id, path)
            try {
                if (!remove()) return@withDirectoryCleanup false
                completeRecycle(c, ticket)
                true
            } finally {
                release(ticket)
            }
        }

    /**
     * Returns false when there is no record or the record is not flagged empty.
     */
    fun purge(c: Context, id: String): Boolean {
        val record = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
            .getString(id, null) ?: return false
        val json = JSONObject(record)
        if (!json.optBoolean("empty")) return false
        val ticket = prepare(c, id, json.getString("path"), true)
        try {
            synchronized(lock) { repair(c, ticket.file, ticket.value) }
        } finally {
            release(ticket)
        }
        return true
    }

    fun recover(c: Context) {
        synchronized(lock) {
            BackupReadOnly.requireWritable()
            BackupReadOnly.beginRecycleMove().use {
                // Errors are collected per record instead of stopping, so one bad record does not
                // block the rest.
                val failures = records(c).filterNot { active.contains(it.path) }.mapNotNull { file ->
                    try {
                        val json = JSONObject(String(AtomicFile(file).readFully()))
                        check(json.getInt("version") == 1)
                        if (json.getBoolean("confirmed")) {
                            repair(c, file, json)
                        } else {
                            val target = File(json.getString("path"))
                            // Replaying is allowed only if the same dev:inode directory still
                            // exists, meaning the removal never happened. Otherwise the journal is
                            // kept.
                            val replayable = target.exists() &&
                                identity(Os.lstat(target.path)) == json.getString("identity")
                            check(replayable) {
                                "Empty-folder removal outcome uncertain; record retained without replay"
                            }
                            clear(file)
                        }
                        null
                    } catch (failure: Exception) {
                        failure
                    }
                }
                // Throws once, with the number of failures and the first failure as its cause.
                failures.firstOrNull()?.let {
                    throw IOException("${failures.size} empty-folder operation(s) need review; recovery records retained", it)
                }
            }
        }
    }

    private fun repair(c: Context, file: File, value: JSONObject) {
        val preferences = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
        val id = value.getString("id")
        val current = preferences.getString(id, null)
        val original = value.getString("original")
        val updated = value.getString("updated")
        // Allows a missing record or the original record. A recycle also allows the
        // already-updated record, which lets a replay after a partial apply go through.
        check(current == null || current == original || (!value.getBoolean("purge") && current == updated)) {
            "Empty folder record changed; recovery retained"
        }
        val edit = preferences.edit()
        if (value.getBoolean("purge")) edit.remove(id) else edit.putString(id, updated)
        // The commit is synchronous, and a fresh generation token is written on every apply.
        check(edit.putString("recovery_generation", UUID.randomUUID().toString()).commit()) {
            "Empty-folder bookkeeping needs recovery"
        }
        if (!value.getBoolean("purge")) {
            val path = value.getString("path")
            // When the folder is gone, its path is removed from favorites and pinned keys.
            if (!File(path).exists()) {
                AlbumFavorites.set(c, listOf(path), false)
                SettingsSharedPrefs.unpinAlbumKeys(setOf(path), c)
            }
        }
        // The journal is deleted last, so a crash before this point leaves it for `recover` to
        // replay.
        clear(file)
    }
}
