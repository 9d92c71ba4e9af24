/*
 * Keeps recovery record files durable. Writes go through AtomicFile, fsync the data, read the
 * result back to check it, and then fsync the directory. Clearing deletes the record and its
 * sidecar files, then syncs the directory. Missing directories are created top-down under a root,
 * and each one syncs its parent.
 */
package app.iso.gk.utils

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import app.iso.gk.sync.ConfinedFileNative
import java.io.File
import java.io.IOException

internal object RecoveryRecordStorage {
    /**
     * Per-thread hook run before every directory fsync; it is null outside withSyncFaultForTest.
     */
    private val syncFault = ThreadLocal<((File) -> Unit)?>()

    internal fun <T> withSyncFaultForTest(
        fault: (File) -> Unit, block: () -> T,
    ): T {
        // The fault hook is refused unless the "obvoto.deviceTest" system property is true.
        check(java.lang.Boolean.getBoolean("obvoto.deviceTest"))
        // Nesting is refused, and the finally below clears the hook even when block throws.
        check(syncFault.get() == null)
        syncFault.set(fault)
        return try { block() } finally { syncFault.remove() }
    }

    private fun syncDirectory(directory: File) {
        syncFault.get()?.invoke(directory)
        // adoptFd takes ownership of the pinned descriptor, so use closes it after the fsync.
        ParcelFileDescriptor.adoptFd(ConfinedFileNative.pin(directory.path)).use { pinned ->
            Os.fsync(pinned.fileDescriptor)
        }
    }

    private fun ensureDirectory(directory: File, root: File) {
        // The normalized prefix check keeps creation inside root. For a file at /r/a/b.rec with
        // root /r, the recursion ensures /r first and then /r/a.
        require(directory.toPath().normalize().startsWith(root.toPath().normalize()))
        if (directory != root) ensureDirectory(checkNotNull(directory.parentFile), root)
        check(directory.exists() || directory.mkdir()) { "Cannot prepare recovery directory" }
        // lstat does not follow links, so a symlink standing where a directory should be fails
        // here.
        check(OsConstants.S_ISDIR(Os.lstat(directory.path).st_mode)) { "Recovery parent is not a directory" }
        // Syncing the parent makes a newly created entry durable; when directory is root, root's
        // own parent is synced.
        syncDirectory(checkNotNull(directory.parentFile))
    }

    fun records(directory: File): Array<File> {
        // A missing directory is reported as empty and is not created.
        if (!directory.exists()) return emptyArray()
        ensureDirectory(directory, checkNotNull(directory.parentFile))
        syncDirectory(directory)
        return checkNotNull(directory.listFiles()) { "Recovery records unavailable; retained" }
    }

    fun write(
        file: File,
        bytes: ByteArray,
        root: File = checkNotNull(file.parentFile?.parentFile),
    ) {
        val parent = checkNotNull(file.parentFile)
        ensureDirectory(parent, root)
        val atomic = AtomicFile(file); val stream = atomic.startWrite()
        try {
            stream.write(bytes)
            // The data reaches disk before finishWrite replaces the old record with it.
            stream.fd.sync()
            atomic.finishWrite(stream)
        }
        catch (failure: Exception) {
            atomic.failWrite(stream)
            throw failure
        }
        check(atomic.readFully().contentEquals(bytes)) { "Cannot verify recovery record" }
        syncDirectory(parent)
    }

    fun clear(file: File) {
        val parent = checkNotNull(file.parentFile)
        AtomicFile(file).delete()
        // AtomicFile may leave ".bak" or ".new" siblings, so all three paths must be gone before
        // the removal is counted.
        listOf(file, File("${file.path}.bak"), File("${file.path}.new"))
            .forEach { candidate -> check(!candidate.exists()) { "Recovery record could not be cleared" } }
        try { syncDirectory(parent) }
        catch (failure: Exception) {
            throw IOException(
                "Recovery record is absent locally; durable removal is unconfirmed. Retry recovery, not the media operation.",
                failure,
            )
        }
    }
}
